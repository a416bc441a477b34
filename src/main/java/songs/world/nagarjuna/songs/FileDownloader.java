/*
 * Handles each request on the single IntentService worker thread. It announces DOWNLOADING, opens
 * the connection, and rejects non-2xx HTTP responses and unacceptable content types. It then
 * streams into the temporary file with throttled PROGRESS broadcasts, renames the file into place
 * and broadcasts DOWNLOADED with the autoplay extras. Any failure deletes the temporary file and
 * broadcasts ERROR with a message, and a stop deletes it and broadcasts CANCELLED. onDestroy and
 * the read loop share the stopped flag. Every broadcast is built by result(), so it carries the
 * request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 */
package songs.world.nagarjuna.songs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time, through TO_PATH plus ".tmp" until the
 * file is complete. Reports DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED as local
 * broadcasts carrying FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME of the request.
 */
public class FileDownloader extends IntentService {
   /**
    * The least time between PROGRESS broadcasts. With reads every 200 ms, roughly every third read
    * sends one.
    */
   private static final long PROGRESS_INTERVAL_MILLIS = 500;

   private volatile boolean stopped;
   /**
    * Set in onCreate, which runs before any onHandleIntent.
    */
   private LocalBroadcastManager broadcaster;

   public FileDownloader() {
      super("FileDownloader");
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A download still running stops at its next read and is reported as CANCELLED.
      stopped = true;
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent request) {
      if (request == null)
         return;
      String toPath = request.getStringExtra("songs.world.nagarjuna.songs.extra.TO_PATH");
      File temp = new File(toPath + ".tmp");
      URLConnection connection = null;
      // Sent before connecting, so receivers see DOWNLOADING even for a request that fails
      // straight away.
      broadcaster.sendBroadcast(result("DOWNLOADING", request));
      try {
         // A null or malformed FROM_URI throws MalformedURLException, an IOException, and so ends
         // as ERROR.
         connection = new URL(request.getStringExtra("songs.world.nagarjuna.songs.extra.FROM_URI")).openConnection();
         String accept = request.getStringExtra("songs.world.nagarjuna.songs.extra.ACCEPT_HEADER");
         if (accept != null)
            connection.setRequestProperty("Accept", accept);
         if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection)connection;
            // Integer division maps 200 to 299 onto 2. For example, 304 / 100 is 3, which is
            // reported as an error.
            if (http.getResponseCode() / 100 != 2) {
               sendError(request, "HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
               // Returns before the temporary file is created, and the finally block still
               // disconnects.
               return;
            }
         }
         ArrayList<String> unacceptable = request.getStringArrayListExtra("songs.world.nagarjuna.songs.extra.UNACCEPTABLE_MIME_TYPES");
         String contentType = connection.getContentType();
         if (contentType != null && unacceptable != null) {
            // Drops parameters and case: "Audio/MPEG; charset=x" becomes "audio/mpeg". Entries in
            // the list therefore match only when written in that form.
            String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (unacceptable.contains(mimeType)) {
               sendError(request, "Unacceptable content type " + mimeType);
               return;
            }
         }
         // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES can be -1.
         long totalBytes = connection.getContentLength();
         long progressBytes = 0;
         long lastProgressTime = System.currentTimeMillis();
         // The cache folder may not exist yet. The result of mkdirs is ignored, and a real failure
         // surfaces when the FileOutputStream opens.
         temp.getParentFile().mkdirs();
         try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[8192];
            int count;
            // The flag is checked before each read, so a stop takes effect once the current read
            // returns.
            while (!stopped && (count = in.read(buffer)) >= 0) {
               out.write(buffer, 0, count);
               progressBytes += count;
               if (System.currentTimeMillis() - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                  lastProgressTime = System.currentTimeMillis();
                  sendProgress(request, progressBytes, totalBytes);
               }
            }
         }
         // Reached after try-with-resources has closed both streams, so the partial file can be
         // deleted.
         if (stopped) {
            temp.delete();
            broadcaster.sendBroadcast(result("CANCELLED", request));
            return;
         }
         // Sent regardless of the interval, so receivers always see the final byte count.
         sendProgress(request, progressBytes, totalBytes);
         // The finished file appears at toPath only through this rename, so toPath never holds a
         // partial download.
         if (!temp.renameTo(new File(toPath)))
            throw new IOException("Unable to write " + toPath);
         Intent downloaded = result("DOWNLOADED", request);
         downloaded.putExtra("songs.world.nagarjuna.songs.extra.AUTOPLAY",
                 request.getBooleanExtra("songs.world.nagarjuna.songs.extra.AUTOPLAY", false));
         PendingIntent autoplayIntent = request.getParcelableExtra("songs.world.nagarjuna.songs.extra.AUTOPLAY_INTENT");
         if (autoplayIntent != null)
            downloaded.putExtra("songs.world.nagarjuna.songs.extra.AUTOPLAY_INTENT", autoplayIntent);
         broadcaster.sendBroadcast(downloaded);
      } catch (IOException | RuntimeException e) {
         temp.delete();
         sendError(request, e.toString());
      } finally {
         // Runs on every exit path, including the early returns after an error broadcast.
         if (connection instanceof HttpURLConnection)
            ((HttpURLConnection)connection).disconnect();
      }
   }

   private Intent result(String name, Intent request) {
      Intent intent = new Intent("songs.world.nagarjuna.songs.FileDownloader.broadcast." + name);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("songs.world.nagarjuna.songs.extra.FROM_URI", request.getStringExtra("songs.world.nagarjuna.songs.extra.FROM_URI"));
      intent.putExtra("songs.world.nagarjuna.songs.extra.TO_PATH", request.getStringExtra("songs.world.nagarjuna.songs.extra.TO_PATH"));
      intent.putExtra("songs.world.nagarjuna.songs.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("songs.world.nagarjuna.songs.extra.AUDIO_CACHE_FILENAME"));
      return intent;
   }

   private void sendProgress(Intent request, long progressBytes, long totalBytes) {
      Intent intent = result("PROGRESS", request);
      intent.putExtra("songs.world.nagarjuna.songs.extra.PROGRESS_BYTES", progressBytes);
      intent.putExtra("songs.world.nagarjuna.songs.extra.TOTAL_BYTES", totalBytes);
      broadcaster.sendBroadcast(intent);
   }

   private void sendError(Intent request, String message) {
      Intent intent = result("ERROR", request);
      intent.putExtra("songs.world.nagarjuna.songs.extra.ERROR_MESSAGE", message);
      broadcaster.sendBroadcast(intent);
   }
}
