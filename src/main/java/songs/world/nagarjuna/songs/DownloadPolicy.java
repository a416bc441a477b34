/*
 * A single stateless check, made afresh on every call, because storage can be mounted or unmounted
 * at any time.
 */
package songs.world.nagarjuna.songs;

import android.os.Environment;

/**
 * Gates downloads into and deletes from the cache directory, which lives on the external storage
 * (see AudioCacheMap.getDirectory): both need that storage mounted for writing.
 */
final class DownloadPolicy {

   private DownloadPolicy() {
   }

   static boolean isAllowed() {
      // Any state other than MEDIA_MOUNTED fails, including MEDIA_MOUNTED_READ_ONLY.
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }
}
