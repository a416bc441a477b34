package songs.world.nagarjuna.songs;

import android.app.PendingIntent;

/**
 * What a client of the audio cache asks of it.
 */
public interface AudioCacheController {
   /**
    * Starts a download of fileKey into the cache, or reports it as already cached. Returns false
    * when no download could be started.
    */
   boolean requestDownload(String fileKey, boolean ignoreCache, boolean autoplay, PendingIntent autoplayIntent);
}
