package songs.world.nagarjuna.songs;

/**
 * Told of each status change of a cache item; fileName is the item's key.
 */
public interface StatusListener {
   void onStatusChanged(String fileName, CacheItem.Status status);
}
