/*
 * A plain holder that AudioCacheMap creates for each key and changes under its own lock; the
 * defaults describe an item that has not been downloaded.
 */
package songs.world.nagarjuna.songs;

/**
 * One entry of an AudioCacheMap, keyed by the URI it is downloaded from.
 */
public class CacheItem {
   public enum Status { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

   /**
    * Final, so merge and isPathTaken can rely on the key matching the map entry.
    */
   final String key;
   /** Where the downloaded file lives; empty until a file name is set. */
   String path = "";
   boolean cached;
   Status status = Status.READY;
   int size;
   /** The position that setItemStatusAt last gave; -1 when none. */
   int index = -1;

   CacheItem(String key) {
      this.key = key;
   }

   /**
    * A fresh item with an empty key, standing for an item that the cache does not hold.
    */
   static CacheItem empty() {
      // A new object on every call, so nothing written to it is kept.
      return new CacheItem("");
   }
}
