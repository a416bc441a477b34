/*
 * Reads a cache file on the IntentService worker thread, one request at a time, into a fresh map
 * sized by AudioCacheService.getDefaultCapacity(). It registers that map with AudioCacheService
 * unless the service was destroyed during the read, then reports the outcome as a local broadcast
 * whose action ends in the result word. MERGE_AND_DELETE comes back unchanged, false when absent,
 * for the receiver to act on. AudioCacheUpdater reuses readCacheFile.
 */
package songs.world.nagarjuna.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME among the app's files into an AudioCacheMap, registers it with
 * AudioCacheService.registerCacheMap and broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with
 * FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {
   /**
    * Set on the main thread in onDestroy and read on the worker thread, hence volatile.
    */
   private volatile boolean stopped;

   public AudioCacheLoader() {
      super("AudioCacheLoader");
   }

   @Override
   public void onDestroy() {
      stopped = true;
      super.onDestroy();
   }

   static AudioCacheMap readCacheFile(Context context, String fileName) throws IOException {
      // The map has no delete callback, so if the file holds more lines than the capacity, the
      // earliest lines are evicted while reading and their files are deleted without any report.
      AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
      try (InputStream in = context.openFileInput(fileName)) {
         map.readFrom(in);
      }
      return map;
   }

   @Override
   protected void onHandleIntent(Intent request) {
      if (request == null)
         return;
      String fileName = request.getStringExtra("songs.world.nagarjuna.songs.extra.FILENAME");
      String result;
      try {
         AudioCacheMap map = readCacheFile(this, fileName);
         // Checked only after the read, so a read under way still finishes, but its map is dropped
         // instead of registered.
         if (stopped) {
            result = "CANCELLED";
         } else {
            AudioCacheService.registerCacheMap(fileName, map);
            result = "LOADED";
         }
      } catch (FileNotFoundException e) {
         result = "FILE_NOT_FOUND";
      } catch (IOException | RuntimeException e) {
         result = "ERROR";
      }
      Intent intent = new Intent("songs.world.nagarjuna.songs.AudioCacheLoader.broadcast." + result);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("songs.world.nagarjuna.songs.extra.FILENAME", fileName);
      intent.putExtra("songs.world.nagarjuna.songs.extra.MERGE_AND_DELETE",
              request.getBooleanExtra("songs.world.nagarjuna.songs.extra.MERGE_AND_DELETE", false));
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }
}
