/*
 * Writes the map registered for a file name on the worker thread while the service runs in the
 * foreground with the shared notification. writeCacheFile goes through fileName.tmp and a rename,
 * so the cache file holds either the old content or the new, never half of it. AudioCacheUpdater
 * reuses both static helpers. The outcome goes out as a local broadcast whose action ends in the
 * result word.
 */
package songs.world.nagarjuna.songs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService.getCacheMap(FILENAME) holds to the file FILENAME among the
 * app's files and broadcasts SAVED, ERROR or CANCELLED with FILENAME. Runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
   /**
    * Differs from the updater's 3, so the two services' notifications don't replace each other.
    */
   private static final int NOTIFICATION_ID = 2;

   private volatile boolean stopped;

   public AudioCacheSaver() {
      super("AudioCacheSaver");
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Called before any request is handled, so the service is in the foreground for its whole
      // life.
      startForeground(NOTIFICATION_ID, buildNotification(this));
   }

   @Override
   public void onDestroy() {
      stopped = true;
      super.onDestroy();
   }

   /**
    * The notification that the saver and the updater show while in the foreground.
    */
   static Notification buildNotification(Context context) {
      return new NotificationCompat.Builder(context, "audio_cache")
              .setSmallIcon(android.R.drawable.stat_notify_sync)
              .build();
   }

   /**
    * Writes map through a temporary file, so a failed write leaves the old file whole.
    */
   static void writeCacheFile(Context context, String fileName, AudioCacheMap map) throws IOException {
      // MODE_PRIVATE truncates any .tmp file left behind by an earlier failed write.
      try (OutputStream out = context.openFileOutput(fileName + ".tmp", Context.MODE_PRIVATE)) {
         map.writeTo(out);
      }
      // When the rename fails, the old file is kept and the .tmp file stays behind.
      if (!context.getFileStreamPath(fileName + ".tmp").renameTo(context.getFileStreamPath(fileName)))
         throw new IOException("Unable to replace " + fileName);
   }

   @Override
   protected void onHandleIntent(Intent request) {
      if (request == null)
         return;
      String fileName = request.getStringExtra("songs.world.nagarjuna.songs.extra.FILENAME");
      AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
      // ERROR is the default and covers both an unregistered file name and a failed write.
      String result = "ERROR";
      // A stop that comes before the write skips the write.
      if (stopped) {
         result = "CANCELLED";
      } else if (map != null) {
         try {
            writeCacheFile(this, fileName, map);
            result = "SAVED";
         } catch (IOException | RuntimeException e) {
            e.printStackTrace();
         }
      }
      Intent intent = new Intent("songs.world.nagarjuna.songs.AudioCacheSaver.broadcast." + result);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("songs.world.nagarjuna.songs.extra.FILENAME", fileName);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }
}
