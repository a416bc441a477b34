/*
 * Runs the deletions in an AsyncTask's background method and passes the combined result to the
 * listener in onPostExecute. The listener may be null, in which case the result is dropped.
 */
package songs.world.nagarjuna.songs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and reports on the main thread whether every one of
 * them is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

   public interface DeleteResultListener {
      void onResult(boolean succeeded);
   }

   private final DeleteResultListener listener;

   public FileDeleter(DeleteResultListener listener) {
      this.listener = listener;
   }

   @Override
   protected Boolean doInBackground(String... paths) {
      boolean succeeded = true;
      for (String path : paths) {
         File file = new File(path);
         // A file that was already absent counts as success, since delete returns false but exists
         // is false too. With no paths at all, the result is true.
         if (!file.delete() && file.exists())
            succeeded = false;
      }
      return succeeded;
   }

   @Override
   protected void onPostExecute(Boolean succeeded) {
      if (listener != null)
         listener.onResult(succeeded);
   }
}
