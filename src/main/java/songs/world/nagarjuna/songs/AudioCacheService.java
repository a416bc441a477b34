/*
 * Keeps one in-memory audio cache map as the current cache for a named cache file, and coordinates
 * separate loader, saver, downloader and updater services through local broadcasts. Requests come
 * in as start-command actions or through the AudioCacheController methods. The service starts a
 * worker service and records which file is loading or saving, and the inner receivers handle each
 * worker's result broadcast by updating the map and rebroadcasting AudioCache events. A load waits
 * while a save runs and is started from the saver receiver once that save ends. Each started
 * download raises activeDownloadCount, and when the count falls back to zero, changed data is
 * saved and the foreground notification is dropped.
 */
package songs.world.nagarjuna.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
   /**
    * Name of the cache file the current map belongs to, set by openCache. Downloads carry it as
    * AUDIO_CACHE_FILENAME so that their result broadcasts can be matched back to this cache.
    */
   String currentFileName = "";
   private AudioCacheSaverReceiver saverReceiver = null;
   private AudioCacheLoaderReceiver loaderReceiver = null;
   /**
    * Empty while no save runs and null before onCreate, so each check tests both null and length
    * before treating a save as active.
    */
   private String savingFileName = null;
   /**
    * File whose loader this service started. Loader results for other names are ignored, and it is
    * cleared after each finished, cancelled or failed load.
    */
   private String loadingFileName = null;
   /**
    * Holds at most one load that had to wait for a running save. A newer queued load replaces it.
    */
   private String queuedLoadFileName = "";
   /**
    * Compared with lastSaveTime by hasUnsavedChanges: a change at 1000 ms and a save at 900 ms
    * count as unsaved, and a save at 1200 ms clears that until the next change.
    */
   private long lastChangeTime = 0;
   private long lastSaveTime = 0;
   /**
    * Static name-to-map registry shared by every instance and created lazily in registerCacheMap.
    * A ConcurrentHashMap takes no null values, which is why a null map removes the entry instead.
    */
   static private Map<String, AudioCacheMap> cacheMaps;
   /**
    * Optional outer listener. While it is null, status changes are only broadcast.
    */
   private StatusListener statusListener;

   /**
    * Attached to every map this service makes current. Stamping lastChangeTime here is what lets
    * saveIfChanged detect work to save after downloads end.
    */
   private StatusListener statusChangeListener = new StatusListener() {
      @Override
      public void onStatusChanged(String fileName, CacheItem.Status status) {
         lastChangeTime = System.currentTimeMillis();
         broadcastStatusChange(fileName, status);
         if (statusListener != null)
            statusListener.onStatusChanged(fileName, status);
      }
   };

   /**
    * Turns a delete reported by a map into a DELETED broadcast, or into an ERROR broadcast that
    * carries a formatted message naming the path.
    */
   private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
      @Override
      public void onDeleted(String fromUri, String toPath, boolean succeeded) {
         if (succeeded)
            broadcastDeleted(fromUri, toPath);
         else
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
      }
   };

   /**
    * Default map used before any file is opened. onCreate attaches the status listener and
    * replaces this map if it is null or AudioCacheMap.EMPTY.
    */
   AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);

   /**
    * Handles AudioCacheLoader results. A merge-and-delete load folds another cache file into the
    * current one, and a normal load makes the named file's map current.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         String fileName;
         // Extras are read only after the action matches, because each action uses its own set of
         // extras.
         if ("songs.world.nagarjuna.songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            fileName = intent.getStringExtra("songs.world.nagarjuna.songs.extra.FILENAME");
            if (fileName == null || fileName.length() <= 0)
               return;
            // A merge is done only when the loaded name differs from currentFileName. Merging a
            // file into itself would delete the file being used.
            if (intent.getBooleanExtra("songs.world.nagarjuna.songs.extra.MERGE_AND_DELETE", false)) {
               boolean merged = false;
               if (!fileName.equals(currentFileName)) {
                  // The loaded map is looked up by name in the registry. If no map is registered
                  // under that name, nothing is merged and no LOADED broadcast is sent.
                  AudioCacheMap map = getCacheMap(fileName);
                  if (map != null) {
                     map.deleteCallback = deleteCallback;
                     map.statusListener = statusChangeListener;
                     // map.merge is given the current cache, and the loaded map then replaces it
                     // as current, so both sets of entries end up under the current file name.
                     if (map != currentCache && currentCache != null)
                        map.merge(currentCache);
                     currentCache = map;
                     // Re-registering under currentFileName makes getCacheMap return the combined
                     // map for the current file, not the map that was replaced.
                     registerCacheMap(currentFileName, currentCache);
                     // getFileStreamPath resolves the name inside the app's private files
                     // directory, where the merged file is deleted if it is present.
                     File file = getFileStreamPath(fileName);
                     String path = file.getAbsolutePath();
                     if (file.exists()) {
                        // the merged file is removed without reporting the result
                        new FileDeleter(new FileDeleter.DeleteResultListener() {
                           @Override
                           public final void onResult(boolean succeeded) {}
                        }).execute(path);
                     }
                     // The merged name is flagged as not found in preferences and dropped from the
                     // registry, so it is not opened again from memory.
                     writeNotFoundFlag(AudioCacheService.this, fileName);
                     if (cacheMaps != null)
                        cacheMaps.remove(fileName);
                     merged = true;
                  }
               }
               if (merged) {
                  lastChangeTime = System.currentTimeMillis();
                  broadcastLoaded(fileName);
               }
            } else if (!fileName.equals(currentFileName))
               return;
            else {
               // With overwrite true, openCache merges the current cache into the map the loader
               // registered and makes it current. If no map was registered, a new empty map is
               // made, and its loadCache call is skipped because loadingFileName still equals this
               // name.
               openCache(fileName, true);
               if (fileName.equals(queuedLoadFileName))
                  queuedLoadFileName = "";
               lastChangeTime = System.currentTimeMillis();
               broadcastLoaded(fileName);
               // Cleared last, so a later loadCache for the same name can start a new load.
               loadingFileName = "";
            }
         } else {
            if ("songs.world.nagarjuna.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
               fileName = intent.getStringExtra("songs.world.nagarjuna.songs.extra.FILENAME");
               // A cancel is reported only for the load this service started.
               if (fileName != null && fileName.equals(loadingFileName)) {
                  broadcastCancelled(fileName);
                  loadingFileName = "";
               }
            } else if ("songs.world.nagarjuna.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
               fileName = intent.getStringExtra("songs.world.nagarjuna.songs.extra.FILENAME");
               // For a merge-and-delete load, a missing file only gets the not-found flag and no
               // error broadcast.
               if (intent.getBooleanExtra("songs.world.nagarjuna.songs.extra.MERGE_AND_DELETE", false)) {
                  writeNotFoundFlag(AudioCacheService.this, fileName);
               } else if (fileName != null && fileName.equals(loadingFileName)) {
                  broadcastError();
                  loadingFileName = "";
               }
            } else if ("songs.world.nagarjuna.songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
               fileName = intent.getStringExtra("songs.world.nagarjuna.songs.extra.FILENAME");
               // Errors from merge-and-delete loads are not broadcast. Only the load this service
               // is waiting for reports an error.
               if (!intent.getBooleanExtra("songs.world.nagarjuna.songs.extra.MERGE_AND_DELETE", false)) {
                  if (fileName != null && fileName.equals(loadingFileName)) {
                     broadcastError();
                     loadingFileName = "";
                  }
               }
            }
         }
      }
   }

   /**
    * Each outcome for the file being saved clears savingFileName before it starts the queued load.
    * loadCache would queue the load again while savingFileName is still non-empty.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver { // 파일 캐쉬 저장 리시버
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         String fileName;
         if ("songs.world.nagarjuna.songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            fileName = intent.getStringExtra("songs.world.nagarjuna.songs.extra.FILENAME");
            if (fileName != null && fileName.equals(savingFileName)) {
               // lastSaveTime is stamped only on success, so after a cancel or an error
               // hasUnsavedChanges stays true and the next saveIfChanged tries again.
               lastSaveTime = System.currentTimeMillis();
               broadcastSaved(fileName);
               savingFileName = "";
               if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                  loadCache(queuedLoadFileName);
                  queuedLoadFileName = "";
               }
            }
         } else {
            if ("songs.world.nagarjuna.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
               fileName = intent.getStringExtra("songs.world.nagarjuna.songs.extra.FILENAME");
               if (fileName != null && fileName.equals(savingFileName)) {
                  broadcastCancelled(fileName);
                  savingFileName = "";
                  if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                     loadCache(queuedLoadFileName);
                     queuedLoadFileName = "";
                  }
               }
            } else if ("songs.world.nagarjuna.songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
               fileName = intent.getStringExtra("songs.world.nagarjuna.songs.extra.FILENAME");
               if (fileName != null && fileName.equals(savingFileName)) {
                  broadcastError();
                  savingFileName = "";
                  if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                     loadCache(queuedLoadFileName);
                     queuedLoadFileName = "";
                  }
               }
            }
         }
      }
   }

   /**
    * Set in onCreate. PROGRESS updates post to it under the same id as the foreground
    * notification, so they replace that notification in place.
    */
   private NotificationManager notificationManager;
   private NotificationCompat.Builder notificationBuilder;
   /**
    * Counts downloads started by requestDownload that have not yet ended. Each end is counted
    * down, and the value is clamped at zero.
    */
   private int activeDownloadCount = 0;

   /**
    * Raising the count before calling startForeground ties each foreground start to one later
    * decrement in a receiver.
    */
   private void startForegroundNotification(Notification notification) {
      activeDownloadCount += 1;
      startForeground(R.id.audio_download_notification, notification);
   }

   /**
    * Initial capacity given to every new AudioCacheMap made here.
    */
   static int getDefaultCapacity() {
      return 1024;
   }

   @Override
   public IBinder onBind(Intent intent) {
      // Clients get a ServiceBinder built around this instance, so bound callers use the
      // controller methods directly instead of going through intents.
      return new ServiceBinder<>(this);
   }

   /**
    * An empty or null name is ignored, a null map removes the entry, and any other map replaces
    * the existing entry for that name.
    */
   public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
      if (fileName == null || fileName.length() <= 0)
         return;
      if (cacheMaps == null)
         cacheMaps = new ConcurrentHashMap<>();
      if (cacheMaps == null)
         return;
      if (cacheMap != null)
         cacheMaps.put(fileName, cacheMap);
      else
         cacheMaps.remove(fileName);
   }

   /**
    * Does nothing for an empty name, a null map, or a file that is already saving. The map is
    * registered under its name, and only the name goes into the intent.
    */
   private void startSaver(String fileName, AudioCacheMap cacheMap) {
      if (fileName == null || fileName.length() <= 0)
         return;
      if (cacheMap == null)
         return;
      if (fileName.equals(savingFileName)) {
         return;
      }
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerCacheMap(fileName, cacheMap);
      intent.putExtra("songs.world.nagarjuna.songs.extra.FILENAME", fileName);
      savingFileName = fileName;
      // ContextCompat starts the saver as a foreground service on API 26 and above, and as a plain
      // service below that.
      ContextCompat.startForegroundService(this, intent);
   }

   /**
    * Returns null for an empty name or before anything has been registered.
    */
   public static AudioCacheMap getCacheMap(String fileName) {
      return (fileName == null || fileName.length() <= 0 || cacheMaps == null) ? null : cacheMaps.get(fileName);
   }

   /**
    * Handles FileDownloader broadcasts. isCurrentCache is true when the download was tagged with
    * the current file name. Otherwise only items already present in the current map are handled
    * here.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver { // - 파일 다운로드 리시버
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean isCurrentCache = false;
         String cacheFileName = intent.getStringExtra("songs.world.nagarjuna.songs.extra.AUDIO_CACHE_FILENAME");
         if (cacheFileName != null) {
            if (cacheFileName.equals(currentFileName))
               isCurrentCache = true;
         }
         // Routes DOWNLOADING, then DOWNLOADED, then PROGRESS, CANCELLED and ERROR to their own
         // branches.
         if ("songs.world.nagarjuna.songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String itemName = intent.getStringExtra("songs.world.nagarjuna.songs.extra.FROM_URI");
            if (itemName == null || itemName.length() <= 0)
               return;
            if (!isCurrentCache && !currentCache.contains(itemName))
               return;
            String path = intent.getStringExtra("songs.world.nagarjuna.songs.extra.TO_PATH");
            // A download is marked pending here as well as in requestDownload. The set ignores
            // duplicates, so a key is tracked only once.
            currentCache.setItemStatus(itemName, CacheItem.Status.DOWNLOADING);
            addPendingDownload(itemName);
            broadcastDownloading(itemName, path);
         }
         // Not chained to the DOWNLOADING test, so a DOWNLOADING intent also reaches the else
         // branch below, where no action test matches it.
         if ("songs.world.nagarjuna.songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String itemName = intent.getStringExtra("songs.world.nagarjuna.songs.extra.FROM_URI");
            if (itemName == null || itemName.length() <= 0)
               return;
            if (isCurrentCache || currentCache.contains(itemName)) {
               String path = intent.getStringExtra("songs.world.nagarjuna.songs.extra.TO_PATH");
               currentCache.setCached(itemName, true);
               currentCache.setItemStatus(itemName, CacheItem.Status.DOWNLOADED);
               // The caller's PendingIntent is sent so playback can start. A cancelled
               // PendingIntent is ignored.
               if (intent.getBooleanExtra("songs.world.nagarjuna.songs.extra.AUTOPLAY", false)) {
                  PendingIntent autoplayIntent = intent.getParcelableExtra("songs.world.nagarjuna.songs.extra.AUTOPLAY_INTENT");
                  if (autoplayIntent != null) {
                     try {
                        autoplayIntent.send();
                     } catch (PendingIntent.CanceledException ex) {}
                  }
               }
               // Read before the pending entry is removed, because isPending depends on the set
               // that the next lines clear.
               boolean decrementCount = isCurrentCache || isPending(itemName);
               if (pendingDownloads != null) {
                  pendingDownloads.remove(itemName);
                  // The set is reset to null when it becomes empty. isPending and
                  // addPendingDownload both treat null as empty.
                  if (pendingDownloads.isEmpty())
                     pendingDownloads = null;
               }
               broadcastDownloaded(itemName, path);
               if (decrementCount) {
                  activeDownloadCount -= 1;
                  // When the last download ends, changed data is saved and the foreground
                  // notification is removed along with the foreground state.
                  if (activeDownloadCount <= 0) {
                     activeDownloadCount = 0;
                     saveIfChanged();
                     stopForeground(true);
                  }
               }
            }
            // The download was tagged with another cache file, which can happen after openCache
            // switches files. The name, key and path must all be non-empty before the updater is
            // asked to record it in that file.
            if (!isCurrentCache) {
               // the download belongs to another cache file, so let the updater record it there
               String intentPath = intent.getStringExtra("songs.world.nagarjuna.songs.extra.TO_PATH");
               if (cacheFileName != null && !cacheFileName.isEmpty() && itemName != null && !itemName.isEmpty() && intentPath != null && !intentPath.isEmpty()) {
                  Intent currentIntent = new Intent(
                          "songs.world.nagarjuna.songs.AudioCacheUpdater.action.SET_DOWNLOADED",
                          null,
                          getApplicationContext(),
                          AudioCacheUpdater.class
                  );
                  // All downloader extras are copied first, and the updater's own keys are then
                  // set on top of them.
                  currentIntent.putExtras(intent.getExtras());
                  currentIntent.putExtra("songs.world.nagarjuna.songs.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                  currentIntent.putExtra("songs.world.nagarjuna.songs.extra.KEY", itemName);
                  currentIntent.putExtra("songs.world.nagarjuna.songs.extra.PATH", intentPath);
                  ContextCompat.startForegroundService(AudioCacheService.this, currentIntent);
               }
            }
         } else {
            if ("songs.world.nagarjuna.songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
               String itemName = intent.getStringExtra("songs.world.nagarjuna.songs.extra.FROM_URI");
               if (itemName == null || itemName.length() <= 0)
                  return;
               if (isCurrentCache || currentCache.contains(itemName)) {
                  // A missing size extra reads as 0, which gives an empty progress bar.
                  long progressBytes = intent.getLongExtra("songs.world.nagarjuna.songs.extra.PROGRESS_BYTES", 0);
                  long totalBytes = intent.getLongExtra("songs.world.nagarjuna.songs.extra.TOTAL_BYTES", 0);
                  String path = intent.getStringExtra("songs.world.nagarjuna.songs.extra.TO_PATH");
                  String itemKey = "";
                  if (path != null) {
                     // The notification shows only the last path segment: "/x/cache/song.mp3"
                     // gives "song.mp3". A path with only backslashes is split at the last
                     // backslash, and a path with no separator is shown whole.
                     int p = path.lastIndexOf('/');
                     if (p < 0)
                        p = path.lastIndexOf('\\');
                     if (p >= 0)
                        itemKey = path.substring(p+1);
                     else
                        itemKey = path;
                  }
                  // The shared builder keeps its settings between updates. Only the text and the
                  // progress change, and byte counts are narrowed to int for setProgress.
                  Notification notification = getNotificationBuilder()
                     .setContentText(itemKey)
                     .setProgress((int)totalBytes, (int)progressBytes, false)
                     .build();
                  notificationManager.notify(R.id.audio_download_notification, notification);
               }
            } else {
               if ("songs.world.nagarjuna.songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                  String itemName = intent.getStringExtra("songs.world.nagarjuna.songs.extra.FROM_URI");
                  if (itemName == null || itemName.length() <= 0)
                     return;
                  // A cancelled download is marked CANCELLED in the map, and it is counted down
                  // only if it belongs to the current file or was pending here.
                  if (isCurrentCache || currentCache.contains(itemName)) {
                     currentCache.setItemStatus(itemName, CacheItem.Status.CANCELLED);
                     if (isCurrentCache || isPending(itemName)) {
                        if (pendingDownloads != null) {
                           pendingDownloads.remove(itemName);
                           if (pendingDownloads.isEmpty())
                              pendingDownloads = null;
                        }
                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                           activeDownloadCount = 0;
                           saveIfChanged();
                           stopForeground(true);
                        }
                     }
                  }
               } else if ("songs.world.nagarjuna.songs.FileDownloader.broadcast.ERROR".equals(action)) {
                  String itemName = intent.getStringExtra("songs.world.nagarjuna.songs.extra.FROM_URI");
                  if (itemName == null || itemName.length() <= 0)
                     return;
                  // A download error is marked ERROR in the map. If the downloader sent a message
                  // it is rebroadcast in the FILE extra, and if not, the generic error broadcast
                  // is sent.
                  if (isCurrentCache || currentCache.contains(itemName)) {
                     currentCache.setItemStatus(itemName, CacheItem.Status.ERROR);
                     String errorMessage = intent.getStringExtra("songs.world.nagarjuna.songs.extra.ERROR_MESSAGE");
                     if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("songs.world.nagarjuna.songs.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("songs.world.nagarjuna.songs.extra.FILE", errorMessage);
                        localBroadcaster.sendBroadcast(errorIntent);
                     } else
                        broadcastError();
                     // The same pending and count cleanup as a cancel, so the foreground
                     // notification still ends after failed downloads.
                     if (isCurrentCache || isPending(itemName)) {
                        if (pendingDownloads != null) {
                           pendingDownloads.remove(itemName);
                           if (pendingDownloads.isEmpty())
                              pendingDownloads = null;
                        }
                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                           activeDownloadCount = 0;
                           saveIfChanged();
                           stopForeground(true);
                        }
                     }
                  }
               }
            }
         }
      }
   }

   // 파일 위치 업데이터.
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         String key;
         // The updater has recorded a download in another cache file. DOWNLOADED is always
         // broadcast, but the count is lowered only for keys this service still has pending.
         if ("songs.world.nagarjuna.songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
            key = intent.getStringExtra("songs.world.nagarjuna.songs.extra.KEY");
            if (key == null || key.length() <= 0) return;
            String path = intent.getStringExtra("songs.world.nagarjuna.songs.extra.PATH");
            if (intent.getBooleanExtra("songs.world.nagarjuna.songs.extra.AUTOPLAY", false)) {
               PendingIntent autoplayIntent = intent.getParcelableExtra("songs.world.nagarjuna.songs.extra.AUTOPLAY_INTENT");
               if (autoplayIntent != null) {
                  try {
                     autoplayIntent.send();
                  } catch (PendingIntent.CanceledException ex) {
                  }
               }
            }
            if (isPending(key)) {
               // isPending was true, so the set is non-null when this remove runs.
               pendingDownloads.remove(key);
               if (pendingDownloads != null && pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
               }
               broadcastDownloaded(key, path);
               activeDownloadCount -= 1;
               if (activeDownloadCount <= 0) {
                  activeDownloadCount = 0;
                  saveIfChanged();
                  stopForeground(true);
               }
            } else {
               broadcastDownloaded(key, path);
            }
         } else {
            // Cancel and error from the updater only release the pending entry and the count. No
            // broadcast is sent for them.
            if ("songs.world.nagarjuna.songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
               key = intent.getStringExtra("songs.world.nagarjuna.songs.extra.KEY");
               if (key != null && key.length() > 0) {
                  if (isPending(key)) {
                     if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                           pendingDownloads = null;
                        }
                     }
                     activeDownloadCount -= 1;
                     if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                     }
                  }
               }
            } else if ("songs.world.nagarjuna.songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
               key = intent.getStringExtra("songs.world.nagarjuna.songs.extra.KEY");
               if (key != null && key.length() > 0) {
                  if (isPending(key)) {
                     if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                           pendingDownloads = null;
                        }
                     }
                     activeDownloadCount -= 1;
                     if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                     }
                  }
               }
            }
         }
      }
   }
   /**
    * Both receivers are made and registered once in onCreate, and removed in onDestroy.
    */
   private FileDownloaderReceiver downloaderReceiver = null;
   private AudioCacheUpdaterReceiver updaterReceiver = null;

   /**
    * Saves to currentFileName only when a change is newer than the last save. startSaver ignores
    * an empty name, so nothing is saved before a file has been opened.
    */
   private void saveIfChanged() {
      if (hasUnsavedChanges()) {
         startSaver(currentFileName, currentCache);
      }
   }

   @Override
   public void onCreate() {
      super.onCreate();

      // Set before anything else, because every receiver registration and broadcast below uses it.
      localBroadcaster = LocalBroadcastManager.getInstance(this);
      notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

      // Notification channels exist only from API 26. The id "audio_cache" must match the one used
      // by getNotificationBuilder. The channel is low importance, hidden on the lock screen, with
      // no badge, lights or vibration.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         NotificationChannel notificationChannel = new NotificationChannel(
                 "audio_cache",
                 getString(R.string.audio_manager_notification_channel),
                 NotificationManager.IMPORTANCE_LOW
         );
         notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
         notificationChannel.setShowBadge(false);
         notificationChannel.enableLights(false);
         notificationChannel.enableVibration(false);
         notificationManager.createNotificationChannel(notificationChannel);
      }

      // The status listener is attached afterwards, so the field's initial map and any replacement
      // map both report changes.
      if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
         currentCache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
      }
      currentCache.statusListener = statusChangeListener;

      // Each receiver is created and registered only if it is not registered yet. Every filter
      // adds CATEGORY_DEFAULT, matching the category the broadcasts here add.
      if (downloaderReceiver == null) {
         IntentFilter downloaderIntentFilter = new IntentFilter(
                 "songs.world.nagarjuna.songs.FileDownloader.broadcast.DOWNLOADED");
         downloaderIntentFilter.addAction(
                 "songs.world.nagarjuna.songs.FileDownloader.broadcast.DOWNLOADING");
         downloaderIntentFilter.addAction(
                 "songs.world.nagarjuna.songs.FileDownloader.broadcast.PROGRESS");
         downloaderIntentFilter.addAction(
                 "songs.world.nagarjuna.songs.FileDownloader.broadcast.CANCELLED");
         downloaderIntentFilter.addAction(
                 "songs.world.nagarjuna.songs.FileDownloader.broadcast.ERROR");
         downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         downloaderReceiver = new FileDownloaderReceiver();
         if (downloaderReceiver != null)
            localBroadcaster.registerReceiver(downloaderReceiver, downloaderIntentFilter);
      }

      if (saverReceiver == null) {
         IntentFilter saverIntentFilter = new IntentFilter(
                 "songs.world.nagarjuna.songs.AudioCacheSaver.broadcast.SAVED");
         saverIntentFilter.addAction(
                 "songs.world.nagarjuna.songs.AudioCacheSaver.broadcast.CANCELLED");
         saverIntentFilter.addAction(
                 "songs.world.nagarjuna.songs.AudioCacheSaver.broadcast.ERROR");
         saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         saverReceiver = new AudioCacheSaverReceiver();
         if (saverReceiver != null) {
            localBroadcaster.registerReceiver(saverReceiver, saverIntentFilter);
            // An empty string marks no active save, which loadCache and the saver receiver check
            // by length.
            savingFileName = "";
         }
      }

      if (loaderReceiver == null) {
         IntentFilter loaderIntentFilter = new IntentFilter(
                 "songs.world.nagarjuna.songs.AudioCacheLoader.broadcast.LOADED");
         loaderIntentFilter.addAction(
                 "songs.world.nagarjuna.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
         loaderIntentFilter.addAction(
                 "songs.world.nagarjuna.songs.AudioCacheLoader.broadcast.CANCELLED");
         loaderIntentFilter.addAction(
                 "songs.world.nagarjuna.songs.AudioCacheLoader.broadcast.ERROR");
         loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         loaderReceiver = new AudioCacheLoaderReceiver();
         if (loaderReceiver != null) {
            localBroadcaster.registerReceiver(loaderReceiver, loaderIntentFilter);
            // An empty string marks no active load. A load result is then matched only after
            // loadCache sets the name.
            loadingFileName = "";
         }
      }

      if (updaterReceiver == null) {
         IntentFilter updaterIntentFilter = new IntentFilter(
                 "songs.world.nagarjuna.songs.AudioCacheUpdater.broadcast.SAVED");
         updaterIntentFilter.addAction(
                 "songs.world.nagarjuna.songs.AudioCacheUpdater.broadcast.CANCELLED");
         updaterIntentFilter.addAction(
                 "songs.world.nagarjuna.songs.AudioCacheUpdater.broadcast.ERROR");
         updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         updaterReceiver = new AudioCacheUpdaterReceiver();
         if (updaterReceiver != null) {
            localBroadcaster.registerReceiver(updaterReceiver, updaterIntentFilter);
         }
      }
   }

   @Override
   public void onDestroy() {
      // Receivers are removed first so that late worker results do not change state during
      // shutdown.
      if (downloaderReceiver != null) {
         localBroadcaster.unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
      }
      if (saverReceiver != null) {
         localBroadcaster.unregisterReceiver(saverReceiver);
         saverReceiver = null;
         savingFileName = "";
      }
      if (loaderReceiver != null) {
         localBroadcaster.unregisterReceiver(loaderReceiver);
         loaderReceiver = null;
         loadingFileName = "";
      }
      if (updaterReceiver != null) {
         localBroadcaster.unregisterReceiver(updaterReceiver);
         updaterReceiver = null;
      }
      // Runs after savingFileName is cleared, so a save still shown as running does not block this
      // final save.
      saveIfChanged();
      // The map can stay in the static registry, so its callbacks are detached and do not reach
      // this destroyed service.
      if (currentCache != null) {
         currentCache.statusListener = null;
         currentCache.deleteCallback = null;
      }
      currentCache = null;
      super.onDestroy();
   }

   @Override
   public void onLowMemory() {
      super.onLowMemory();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // START and SET_ITEM do nothing beyond starting the service. The other actions fall back to
      // currentFileName when no name is given.
      String action = intent.getAction();
      if (action.equals("songs.world.nagarjuna.songs.AudioCache.action.START")) {
      } else {
         if (action.equals("songs.world.nagarjuna.songs.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("songs.world.nagarjuna.songs.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
               fileName = currentFileName;
            // With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
            // save.
            boolean onlyIfChanged = intent.getBooleanExtra("songs.world.nagarjuna.songs.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
               saveCache(fileName);
         } else if (action.equals("songs.world.nagarjuna.songs.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("songs.world.nagarjuna.songs.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
               fileName = currentFileName;
            // overwrite false switches to a registered map without merging the current cache into
            // it.
            openCache(fileName, false);
         } else if (action.equals("songs.world.nagarjuna.songs.AudioCache.action.SET_ITEM")) {
         } else if (action.equals("songs.world.nagarjuna.songs.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("songs.world.nagarjuna.songs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("songs.world.nagarjuna.songs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("songs.world.nagarjuna.songs.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("songs.world.nagarjuna.songs.extra.AUTOPLAY_INTENT");
            requestDownload(fromUri, overwrite, autoplay, autoplayIntent);
         } else if (action.equals("songs.world.nagarjuna.songs.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("songs.world.nagarjuna.songs.extra.FROM_URI");
            deleteItem(fromUri);
         }
      }
      // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
      // redeliver requests.
      return Service.START_NOT_STICKY;
   }

   @Override
   public void onTaskRemoved(Intent intent) {
      super.onTaskRemoved(intent);
   }

   @Override
   public boolean onUnbind(Intent intent) {
      // Returning true asks the system to call onRebind when clients bind again.
      return true;
   }

   /**
    * Stored under "notfound_" plus the name in the "AudioCacheService" preferences. apply writes
    * to disk asynchronously.
    */
   private static void writeNotFoundFlag(Context context, String fileName) {
      if (fileName != null && fileName.length() > 0) {
         SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
         if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
               editor.putBoolean("notfound_".concat(fileName), true);
               editor.apply();
            }
         }
      }
   }

   @Override
   public boolean requestDownload(String fileKey, boolean ignoreCache, boolean autoplay, PendingIntent autoplayIntent) {
      if (isPending(fileKey)) {
         return true;
      }
      if (currentCache != null && fileKey != null && fileKey.length() > 0) {
         // Being marked cached is not enough: the file must also exist on disk. Otherwise it is
         // downloaded again.
         if (!ignoreCache && currentCache.isCached(fileKey)) {
            String localPath = currentCache.getPath(fileKey);
            if ((new File(localPath)).exists()) {
               currentCache.setItemStatus(fileKey, CacheItem.Status.READY);
               broadcastAlreadyInCache(fileKey, localPath);
               return true;
            }
         }
         if (DownloadPolicy.isAllowed()) {
            currentCache.setItemStatus(fileKey, CacheItem.Status.QUEUED);
            // The cache directory is created before the downloader writes, and the result of
            // mkdirs is not checked.
            new File(currentCache.getDirectory()).mkdirs(); // 캐시 디렉토리 만들기
            // The file name is stored first, so the getPath call below returns the new target
            // path.
            String filePath = currentCache.createFileName(fileKey);
            currentCache.setFileName(fileKey, filePath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("songs.world.nagarjuna.songs.extra.FROM_URI", fileKey);
            intent.putExtra("songs.world.nagarjuna.songs.extra.TO_PATH", currentCache.getPath(fileKey));
            intent.putExtra("songs.world.nagarjuna.songs.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("songs.world.nagarjuna.songs.extra.AUTOPLAY", autoplay);
            // Tags the download with the file that is current now, so receivers can route its
            // result after a file switch.
            intent.putExtra("songs.world.nagarjuna.songs.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("songs.world.nagarjuna.songs.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
               intent.putExtra("songs.world.nagarjuna.songs.extra.AUTOPLAY_INTENT", autoplayIntent);
            intent.putExtra("songs.world.nagarjuna.songs.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            // An HTML response is listed as unacceptable for an audio download.
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("songs.world.nagarjuna.songs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);
            // Counted and notified only once a download starts, so every end takes it back.
            startForegroundNotification(getNotificationBuilder().setContentText("").build());
            // Marked pending only after the notification call that raised the count, so each
            // pending entry here matches one count.
            addPendingDownload(fileKey);
            return true;
         }
      }
      return false;
   }

   /**
    * The status is sent by its enum name, together with the item key in the FILE extra.
    */
   private void broadcastStatusChange(String fileName, CacheItem.Status status) {
      Intent intent = new Intent();
      intent.setAction("songs.world.nagarjuna.songs.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("songs.world.nagarjuna.songs.extra.STATUS", status.name());
      intent.putExtra("songs.world.nagarjuna.songs.extra.FILE", fileName);
      localBroadcaster.sendBroadcast(intent);
   }

   /**
    * Generic error with an empty FILE extra, sent when no item or message is known.
    */
   void broadcastError() {
      Intent intent = new Intent();
      intent.setAction("songs.world.nagarjuna.songs.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("songs.world.nagarjuna.songs.extra.FILE", "");
      localBroadcaster.sendBroadcast(intent);
   }

   /**
    * Error naming the item in FILE, with a readable message in ERROR_MESSAGE.
    */
   void broadcastErrorMessage(String fileName, String errorMessage) {
      Intent intent = new Intent();
      intent.setAction("songs.world.nagarjuna.songs.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("songs.world.nagarjuna.songs.extra.ERROR_MESSAGE", errorMessage);
      intent.putExtra("songs.world.nagarjuna.songs.extra.FILE", fileName);
      localBroadcaster.sendBroadcast(intent);
   }

   /**
    * Reports a removed cache file with its key and path.
    */
   void broadcastDeleted(String fileName, String path) {
      Intent intent = new Intent();
      intent.setAction("songs.world.nagarjuna.songs.AudioCache.broadcast.DELETED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("songs.world.nagarjuna.songs.extra.FROM_URI", fileName);
      intent.putExtra("songs.world.nagarjuna.songs.extra.TO_PATH", path);
      localBroadcaster.sendBroadcast(intent);
   }

   /**
    * Tells listeners that the named cache file's map is now in use.
    */
   void broadcastLoaded(String fileName) {
      Intent intent = new Intent();
      intent.setAction("songs.world.nagarjuna.songs.AudioCache.broadcast.LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("songs.world.nagarjuna.songs.extra.FILENAME", fileName);
      localBroadcaster.sendBroadcast(intent);
   }

   /**
    * Sent only after the saver reports success for the file this service asked to save.
    */
   private void broadcastSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction("songs.world.nagarjuna.songs.AudioCache.broadcast.SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("songs.world.nagarjuna.songs.extra.FILENAME", fileName);
      localBroadcaster.sendBroadcast(intent);
   }

   /**
    * Shared by load and save cancellations, and carries only the file name.
    */
   void broadcastCancelled(String fileName) {
      Intent intent = new Intent();
      intent.setAction("songs.world.nagarjuna.songs.AudioCache.broadcast.CANCELLED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("songs.world.nagarjuna.songs.extra.FILENAME", fileName);
      localBroadcaster.sendBroadcast(intent);
   }

   /**
    * Sent when the downloader starts an item for the current cache.
    */
   private void broadcastDownloading(String fileName, String path) {
      Intent intent = new Intent();
      intent.setAction("songs.world.nagarjuna.songs.AudioCache.broadcast.DOWNLOADING");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("songs.world.nagarjuna.songs.extra.FROM_URI", fileName);
      intent.putExtra("songs.world.nagarjuna.songs.extra.TO_PATH", path);
      localBroadcaster.sendBroadcast(intent);
   }

   /**
    * Used for the current cache and for downloads that the updater recorded in another file.
    */
   void broadcastDownloaded(String fileName, String path) {
      Intent intent = new Intent();
      intent.setAction("songs.world.nagarjuna.songs.AudioCache.broadcast.DOWNLOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("songs.world.nagarjuna.songs.extra.FROM_URI", fileName);
      intent.putExtra("songs.world.nagarjuna.songs.extra.TO_PATH", path);
      localBroadcaster.sendBroadcast(intent);
   }

   /**
    * Sent when a requested item already exists on disk, so no download starts.
    */
   private void broadcastAlreadyInCache(String fileName, String path) {
      Intent intent = new Intent();
      intent.setAction("songs.world.nagarjuna.songs.AudioCache.broadcast.ALREADY_IN_CACHE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("songs.world.nagarjuna.songs.extra.FROM_URI", fileName);
      intent.putExtra("songs.world.nagarjuna.songs.extra.TO_PATH", path);
      localBroadcaster.sendBroadcast(intent);
   }

   /**
    * Assigned in onCreate. Every broadcast and receiver registration depends on it.
    */
   LocalBroadcastManager localBroadcaster = null;

   /**
    * Keys of downloads tracked by this service. It is null whenever it would be empty.
    */
   private Set<String> pendingDownloads;

   /**
    * Built lazily and reused, so progress updates keep the title, icon and ongoing flag set here.
    */
   private NotificationCompat.Builder getNotificationBuilder() {
      if (notificationBuilder == null) {
         notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
      }
      return notificationBuilder;
   }

   /**
    * Creates the set on first use, so null stays the only empty state.
    */
   private void addPendingDownload(String fileName) {
      if (pendingDownloads == null) {
         pendingDownloads = new ArraySet<>();
      }
      pendingDownloads.add(fileName);
   }

   /**
    * Saves the current map under the given name. startSaver skips a name that is already being
    * saved.
    */
   void saveCache(String fileName) {
      startSaver(fileName, currentCache);
   }

   /**
    * Each item setter forwards to the current map and does nothing when the map is null, which it
    * is after onDestroy.
    */
   public void setItemSize(String fromUri, int size) {
      if (currentCache == null) {
         return;
      }
      currentCache.setItemSize(fromUri, size);
   }

   public void setItemStatusAt(String fromUri, int index, CacheItem.Status status) {
      if (currentCache == null) {
         return;
      }
      currentCache.setItemStatusAt(fromUri, index, status);
   }

   public void setItemStatus(String fromUri, CacheItem.Status status) {
      if (currentCache == null) {
         return;
      }
      currentCache.setItemStatus(fromUri, status);
   }

   /**
    * A name that is not registered gets a fresh empty map, registered before loadCache, so the
    * loader result finds it. A registered map is reused, and the current cache is merged into it
    * only when overwrite is true.
    */
   void openCache(String fileName, boolean overwrite) {
      AudioCacheMap targetCache = getCacheMap(fileName);
      if (targetCache == null) {
         currentCache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
         currentCache.statusListener = statusChangeListener;
         registerCacheMap(fileName, currentCache);
         loadCache(fileName);
      } else {
         targetCache.deleteCallback = deleteCallback;
         targetCache.statusListener = statusChangeListener;
         if (overwrite && currentCache != null && targetCache != currentCache) {
            targetCache.merge(currentCache);
         }
         currentCache = targetCache;
      }
      // Set in both branches, so later downloads and loader results are matched against the newly
      // opened file.
      currentFileName = fileName;
   }

   public void setItemFlag(String fromUri, boolean flag) {
      if (currentCache == null) {
         return;
      }
      currentCache.setCached(fromUri, flag);
   }

   /**
    * A plain download that uses the cache, with no autoplay.
    */
   public boolean downloadItem(String fromUri) {
      return requestDownload(fromUri, false, false, null);
   }

   /**
    * Returns true whenever the item is marked cached, even if its path is empty. The file is
    * deleted asynchronously, and the callback then marks the item uncached and READY. A file that
    * is already missing is unmarked at once.
    */
   public boolean deleteItem(final String fromUri) {
      if (currentCache != null) {
         if (fromUri != null && fromUri.length() > 0) {
            if (DownloadPolicy.isAllowed()) {
               if (currentCache.isCached(fromUri)) {
                  final String fromPath = currentCache.getPath(fromUri);
                  if (fromPath != null && fromPath.length() > 0) {
                     if ((new File(fromPath)).exists()) {
                        (new FileDeleter(new FileDeleter.DeleteResultListener() { // - 파일 삭제 트리거
                           public final void onResult(boolean succeeded) {
                              if (succeeded) {
                                 currentCache.setCached(fromUri, false);
                                 currentCache.setItemStatus(fromUri, CacheItem.Status.READY);
                                 broadcastDeleted(fromUri, fromPath);
                              } else {
                                 broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, fromPath));
                              }
                           }
                        })).execute(new String[]{fromPath});
                     } else {
                        currentCache.setCached(fromUri, false);
                        currentCache.setItemStatus(fromUri, CacheItem.Status.READY);
                     }
                  }
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * Each getter reads the current map, and returns an empty item, false or "" when there is no
    * map.
    */
   public CacheItem getItem(String fromUri) {
      if (currentCache != null)
         return currentCache.getItem(fromUri);
      else
         return CacheItem.empty();
   }

   public boolean hasItem(String fromUri) {
      if (currentCache != null)
         return currentCache.contains(fromUri);
      else
         return false;
   }

   public boolean isCached(String fromUri) {
      if (currentCache != null)
         return currentCache.isCached(fromUri);
      else
         return false;
   }

   public String getCachePath() {
      if (currentCache != null)
         return currentCache.getDirectory();
      else
         return "";
   }

   public String getItemPath(String fromUri) {
      if (currentCache != null)
         return currentCache.getPath(fromUri);
      else
         return "";
   }

   public String getItemTempPath(String fromUri) {
      if (currentCache != null)
         return currentCache.getTempPath(fromUri);
      else
         return "";
   }

   /**
    * A repeat request for the file already loading is ignored, and a queued load for it is
    * cleared. While a save runs, the load waits in queuedLoadFileName, and a name that it replaces
    * is unregistered so that opening it again reads its file.
    */
   void loadCache(String fileName) {
      if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
         if (savingFileName != null && savingFileName.length() > 0) {
            // A queued load that this one replaces leaves no unread map behind for its name.
            if (queuedLoadFileName.length() > 0 && !fileName.equals(queuedLoadFileName))
               registerCacheMap(queuedLoadFileName, null);
            queuedLoadFileName = fileName;
            return;
         }
         // loadingFileName is set before the loader starts, so the loader receiver accepts this
         // file's results.
         Intent intent = new Intent(this, AudioCacheLoader.class);
         intent.putExtra("songs.world.nagarjuna.songs.extra.FILENAME", fileName);
         loadingFileName = fileName;
         startService(intent);
         if (fileName.equals(queuedLoadFileName)) {
            queuedLoadFileName = "";
         }
      }
   }

   /**
    * Strictly greater, so a change and a save stamped in the same millisecond count as saved.
    */
   private boolean hasUnsavedChanges() {
      return lastChangeTime > lastSaveTime;
   }

   /**
    * Null-safe for both the key and the set, which is null whenever nothing is pending.
    */
   boolean isPending(String fromUri) {
      return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
   }
}
