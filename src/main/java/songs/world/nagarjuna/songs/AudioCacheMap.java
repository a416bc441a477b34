/*
 * Keeps the items of one cache file in an access-ordered LinkedHashMap, so every get or put moves
 * an item to the end and the least recently used sits first. Once the size passes capacity, the
 * eldest entry is dropped and its file is deleted in the background through FileDeleter, whose
 * result reaches deleteCallback. Setters go through item(), which adds missing keys, while readers
 * such as isCached, getPath and getItem never add. Status changes reach statusListener outside the
 * lock. writeTo and readFrom store the items as tab-separated lines.
 */
package songs.world.nagarjuna.songs;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one cache file, at most capacity of them, the least recently used first.
 * When an item falls out, its downloaded file is deleted and the result goes to deleteCallback.
 * Safe to use from the service's main thread and the loader, saver and updater threads at once.
 */
public class AudioCacheMap {

   /**
    * Called with the item's key as fromUri and its path as toPath, on the main thread where
    * FileDeleter reports, and only for items whose file existed.
    */
   public interface DeleteCallback {
      void onDeleted(String fromUri, String toPath, boolean succeeded);
   }

   /** Shared placeholder holding nothing; never to be modified. */
   static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

   DeleteCallback deleteCallback;
   StatusListener statusListener;
   /**
    * A capacity of 0, as in EMPTY, makes every added item fall out at once.
    */
   private final int capacity;
   private final LinkedHashMap<String, CacheItem> items;

   public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
      this.capacity = capacity;
      this.deleteCallback = deleteCallback;
      // The third argument selects access order rather than insertion order; 16 and 0.75 are the
      // usual initial size and load factor.
      this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
         @Override
         protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after every put. With capacity 2, putting a, b and then c makes the size 3, so
            // a is removed and its file is deleted.
            if (size() <= AudioCacheMap.this.capacity)
               return false;
            deleteFile(eldest.getValue());
            return true;
         }
      };
   }

   private void deleteFile(final CacheItem item) {
      final String path = item.path;
      // Items without a path or without a file on disk are dropped quietly, and no callback is
      // made for them.
      if (path.length() <= 0 || !new File(path).exists())
         return;
      new FileDeleter(new FileDeleter.DeleteResultListener() {
         @Override
         public void onResult(boolean succeeded) {
            // Read into a local so the null check and the call see the same callback.
            DeleteCallback callback = deleteCallback;
            if (callback != null)
               callback.onDeleted(item.key, path, succeeded);
         }
      }).execute(path);
   }

   /** The item for key, added when missing. */
   private CacheItem item(String key) {
      // The get counts as an access and moves an existing item to the end.
      CacheItem item = items.get(key);
      if (item == null) {
         item = new CacheItem(key);
         // This put may evict the eldest item in the same call.
         items.put(key, item);
      }
      return item;
   }

   public synchronized boolean contains(String key) {
      // containsKey does not change the order, unlike the get in isCached and getItem.
      return items.containsKey(key);
   }

   public synchronized boolean isCached(String key) {
      CacheItem item = items.get(key);
      return item != null && item.cached;
   }

   public synchronized void setCached(String key, boolean cached) {
      item(key).cached = cached;
   }

   public synchronized CacheItem getItem(String key) {
      CacheItem item = items.get(key);
      // The empty item is a new object, so changes made to it never reach the map.
      return item != null ? item : CacheItem.empty();
   }

   public void setItemStatus(String key, CacheItem.Status status) {
      synchronized (this) {
         item(key).status = status;
      }
      // The listener is called after the lock is released, so a slow listener does not hold up
      // other threads using the map.
      StatusListener listener = statusListener;
      if (listener != null)
         listener.onStatusChanged(key, status);
   }

   public void setItemStatusAt(String key, int index, CacheItem.Status status) {
      synchronized (this) {
         // The index and the status are set under two separate lock holds, so another thread can
         // see the new index with the old status.
         item(key).index = index;
      }
      setItemStatus(key, status);
   }

   public synchronized void setItemSize(String key, int size) {
      item(key).size = size;
   }

   /**
    * The app's folder for cached audio on the external storage, the storage that DownloadPolicy
    * checks.
    */
   public String getDirectory() {
      return new File(Environment.getExternalStorageDirectory(),
              "Android/data/songs.world.nagarjuna.songs/cache/audio").getAbsolutePath();
   }

   /**
    * A path in getDirectory() named after the last segment of key, numbered when another item
    * already uses that name.
    */
   public synchronized String createFileName(String key) {
      String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
      if (name.length() <= 0)
         name = "audio";
      String path = new File(getDirectory(), name).getAbsolutePath();
      // Only the map is consulted, not the disk. The key's own item is ignored, so asking again
      // for the same key returns its own path. If another key holds a_b.mp3, this tries 1_a_b.mp3,
      // then 2_a_b.mp3.
      for (int n = 1; isPathTaken(key, path); ++n)
         path = new File(getDirectory(), n + "_" + name).getAbsolutePath();
      return path;
   }

   private boolean isPathTaken(String key, String path) {
      for (CacheItem item : items.values()) {
         if (!item.key.equals(key) && item.path.equals(path))
            return true;
      }
      return false;
   }

   public synchronized void setFileName(String key, String path) {
      item(key).path = path;
   }

   public synchronized String getPath(String key) {
      CacheItem item = items.get(key);
      return item != null ? item.path : "";
   }

   /** Where the downloader writes the file until it is complete. */
   public String getTempPath(String key) {
      String path = getPath(key);
      // An unknown key stays "" instead of becoming ".tmp".
      return path.length() > 0 ? path + ".tmp" : "";
   }

   /**
    * Puts every item of other into this map, replacing the items of the same key.
    */
   public void merge(AudioCacheMap other) {
      if (other == null || other == this)
         return;
      List<CacheItem> merged;
      // Copies other's items under other's lock and takes this lock only afterwards, so the two
      // locks are never held together and two maps merging into each other cannot deadlock.
      synchronized (other) {
         merged = new ArrayList<>(other.items.values());
      }
      synchronized (this) {
         for (CacheItem item : merged)
            items.put(item.key, item);
      }
   }

   /**
    * Writes one line an item, least recently used first: key, path, cached, status, size and
    * index, separated by tabs.
    */
   synchronized void writeTo(OutputStream out) throws IOException {
      // The writer is flushed but not closed, so the caller's stream stays open and the caller
      // closes it.
      Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
      for (CacheItem item : items.values()) {
         // A tab or newline inside a key or path would change the field count that readFrom
         // expects.
         writer.write(item.key + "\t" + item.path + "\t" + item.cached + "\t" + item.status.name()
                 + "\t" + item.size + "\t" + item.index + "\n");
      }
      writer.flush();
   }

   /**
    * Adds the items that writeTo wrote.
    */
   synchronized void readFrom(InputStream in) throws IOException {
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      String line;
      while ((line = reader.readLine()) != null) {
         // The limit of -1 keeps trailing empty fields, so a line such as
         // "k\t\tfalse\tREADY\t0\t-1" with an empty path still yields six fields.
         String[] fields = line.split("\t", -1);
         if (fields.length != 6)
            throw new IOException("Malformed cache line: " + line);
         try {
            // Existing items of the same key are updated in place, and the lines are applied in
            // file order, so the first line of the file ends up least recently used again.
            CacheItem item = item(fields[0]);
            item.path = fields[1];
            item.cached = Boolean.parseBoolean(fields[2]);
            item.status = CacheItem.Status.valueOf(fields[3]);
            item.size = Integer.parseInt(fields[4]);
            item.index = Integer.parseInt(fields[5]);
         } catch (IllegalArgumentException e) {
            throw new IOException("Malformed cache line: " + line, e);
         }
      }
   }
}
