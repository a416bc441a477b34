/*
 * Records a finished download in a cache file and saves it. It prefers the map registered with
 * AudioCacheService, so that the live map and the file agree. Without one it reads the file
 * through AudioCacheLoader.readCacheFile, or starts an empty map when the file does not exist yet,
 * and always saves through AudioCacheSaver.writeCacheFile. AUTOPLAY and AUTOPLAY_INTENT pass
 * through to the SAVED broadcast so that the receiver can start playback.
 */
package songs.world.nagarjuna.songs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, in its
 * registered map if there is one, else in the file, and saves that file. Broadcasts SAVED with KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR or CANCELLED with KEY. Runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
   /**
    * Differs from the saver's 2, so the two notifications don't replace each other.
    */
   private static final int NOTIFICATION_ID = 3;

   private volatile boolean stopped;

   public AudioCacheUpdater() {
      super("AudioCacheUpdater");
   }

   @Override
   public void onCreate() {
      super.onCreate();
      startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
   }

   @Override
   public void onDestroy() {
      stopped = true;
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent request) {
      // Other actions are dropped without any broadcast.
      if (request == null || !"songs.world.nagarjuna.songs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction()))
         return;
      String cacheFileName = request.getStringExtra("songs.world.nagarjuna.songs.extra.AUDIO_CACHE_FILENAME");
      String key = request.getStringExtra("songs.world.nagarjuna.songs.extra.KEY");
      String path = request.getStringExtra("songs.world.nagarjuna.songs.extra.PATH");
      // Starts as ERROR, and only a complete update switches the action to SAVED. An exception on
      // the way therefore sends ERROR carrying only KEY.
      Intent intent = new Intent("songs.world.nagarjuna.songs.AudioCacheUpdater.broadcast.ERROR");
      if (stopped) {
         intent.setAction("songs.world.nagarjuna.songs.AudioCacheUpdater.broadcast.CANCELLED");
      } else {
         try {
            // Changes made to a registered map go straight to the live map, so its statusListener
            // hears of DOWNLOADED.
            AudioCacheMap map = AudioCacheService.getCacheMap(cacheFileName);
            if (map == null) {
               try {
                  map = AudioCacheLoader.readCacheFile(this, cacheFileName);
               } catch (FileNotFoundException e) {
                  // A missing cache file counts as an empty cache, not as an error.
                  map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
               }
            }
            // Path and cached are set before the status, so a status listener already sees the
            // complete item.
            map.setFileName(key, path);
            map.setCached(key, true);
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            // The file is saved even when the map is registered.
            AudioCacheSaver.writeCacheFile(this, cacheFileName, map);
            intent.setAction("songs.world.nagarjuna.songs.AudioCacheUpdater.broadcast.SAVED");
            intent.putExtra("songs.world.nagarjuna.songs.extra.PATH", path);
            intent.putExtra("songs.world.nagarjuna.songs.extra.AUTOPLAY",
                    request.getBooleanExtra("songs.world.nagarjuna.songs.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = request.getParcelableExtra("songs.world.nagarjuna.songs.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null)
               intent.putExtra("songs.world.nagarjuna.songs.extra.AUTOPLAY_INTENT", autoplayIntent);
         } catch (IOException | RuntimeException e) {
            e.printStackTrace();
         }
      }
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // KEY is put on every outcome, after the action has been chosen.
      intent.putExtra("songs.world.nagarjuna.songs.extra.KEY", key);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }
}
