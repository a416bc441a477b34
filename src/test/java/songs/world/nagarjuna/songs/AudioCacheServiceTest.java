/*
 * Tests AudioCacheService's download path and its bound interface against the HTTP server of
 * AudioCacheTestBase. A DOWNLOAD intent makes the service start FileDownloader, which the test
 * runs by hand. The outcome is read from the AudioCache broadcasts, the progress notification and
 * the service's foreground state. Further tests cover a request for an item already cached, an
 * HTTP error and an HTML answer, deletion, direct item calls through the ServiceBinder, and
 * eviction from a map with room for one item.
 */
package songs.world.nagarjuna.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends AudioCacheTestBase {

    @Test
    public void downloadLandsInCacheWithStatusesProgressAutoplayAndLeavesForeground() throws Exception {
        // The anonymous receiver can only capture effectively final locals, so a one-slot array
        // carries back the notification it saw.
        final Notification[] shown = new Notification[1];
        final NotificationManager manager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Listens for FileDownloader's own DOWNLOADED broadcast, not the AudioCache one the
        // recorder takes.
        IntentFilter downloaderDone = new IntentFilter(PREFIX + "FileDownloader.broadcast.DOWNLOADED");
        downloaderDone.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service, so it sees the notification before the service ends it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The notification is read at delivery time, while it is still posted.
                shown[0] = shadowOf(manager).getNotification(R.id.audio_download_notification);
            }
        }, downloaderDone);
        ServiceController<AudioCacheService> cache = startCache();

        // Two requests that must be refused: an empty FROM_URI, then a download while storage is
        // removed.
        send(cache, "DOWNLOAD", "FROM_URI", "");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        send(cache, "DOWNLOAD", "FROM_URI", url("/a1.mp3"));
        // Storage is mounted again so the later download can write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Neither refused request started a service or put the service into the foreground.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(cache.get()).getLastForegroundNotification());

        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        cache.withIntent(new Intent(PREFIX + "AudioCache.action.DOWNLOAD")
                .putExtra(PREFIX + "extra.FROM_URI", url("/a1.mp3"))
                .putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay)).startCommand(0, 9);
        runNext(FileDownloader.class);
        String path = await("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");

        // The file holds the server's 20000 bytes unchanged and sits directly in the cache
        // directory.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(cache.get().getCachePath(), new File(path).getParent());
        // DOWNLOADING carries the same final path. await finds it even though it was broadcast
        // before DOWNLOADED.
        assertEquals(path, await("DOWNLOADING").getStringExtra(PREFIX + "extra.TO_PATH"));
        List<String> statuses = new ArrayList<>();
        // takeStatus removes STATUS_CHANGE broadcasts in arrival order and returns null once none
        // are left, which ends the loop.
        for (Intent status; (status = takeStatus()) != null; )
            statuses.add(status.getStringExtra(PREFIX + "extra.STATUS"));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        // The notification text is the last path segment of the URL. At the end, progress equals
        // its maximum of 20000 bytes.
        assertEquals("a1.mp3", shown[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(AUDIO.length, shown[0].extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(AUDIO.length, shown[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Foreground ends when the download ends.
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }

    /**
     * Unlike await, this does not wait: it takes the first recorded status broadcast or returns
     * null. Iteration runs on a snapshot of the CopyOnWriteArrayList, so removing the match inside
     * the loop does not disturb it.
     */
    private Intent takeStatus() {
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                broadcasts.remove(intent);
                return intent;
            }
        }
        return null;
    }

    @Test
    public void cachedItemIsReportedWithoutNewDownload() throws Exception {
        ServiceController<AudioCacheService> cache = startCache();
        String path = download(cache, "/a1.mp3");

        send(cache, "DOWNLOAD", "FROM_URI", url("/a1.mp3"));

        // The repeat request is answered from the cache with the same path. It starts no
        // FileDownloader and leaves the foreground.
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(CacheItem.Status.READY, cache.get().getItem(url("/a1.mp3")).status);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }

    @Test
    public void httpErrorAndHtmlAnswerEndInError() throws Exception {
        ServiceController<AudioCacheService> cache = startCache();
        // Each pair holds a path and text that the ERROR broadcast's FILE extra must contain. The
        // first is the status code 404 for the missing file; the second is the content type of the
        // page, which is served with 200 as text/html.
        for (String[] failure : new String[][] {{"/missing.mp3", "404"}, {"/page.mp3", "text/html"}}) {
            send(cache, "DOWNLOAD", "FROM_URI", url(failure[0]));
            runNext(FileDownloader.class);

            assertTrue(await("ERROR").getStringExtra(PREFIX + "extra.FILE").contains(failure[1]));
            // Either failure leaves the item in the map with status ERROR and not cached.
            assertEquals(CacheItem.Status.ERROR, cache.get().getItem(url(failure[0])).status);
            assertFalse(cache.get().isCached(url(failure[0])));
            assertTrue(shadowOf(cache.get()).isForegroundStopped());
        }
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        ServiceController<AudioCacheService> cache = startCache();
        String path = download(cache, "/a1.mp3");

        send(cache, "DELETE", "FROM_URI", url("/a1.mp3"));

        assertEquals(path, await("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        // Deleting removes the file and clears the cached flag, but the item stays in the map with
        // its READY status.
        assertFalse(cache.get().isCached(url("/a1.mp3")));
        assertEquals(CacheItem.Status.READY, cache.get().getItem(url("/a1.mp3")).status);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientQueriesAndChangesItems() throws Exception {
        ServiceController<AudioCacheService> cache = startCache();
        String key = url("/a1.mp3");
        String path = download(cache, "/a1.mp3");

        // onBind returns the service's ServiceBinder. The cast cannot be checked, hence the
        // suppressed warning.
        AudioCacheService service = ((ServiceBinder<AudioCacheService>)cache.get().onBind(new Intent())).getService();

        assertSame(cache.get(), service);
        assertEquals(path, service.getItem(key).path);
        assertTrue(service.hasItem(key));
        assertTrue(service.isCached(key));
        assertEquals(new File(path).getParent(), service.getCachePath());
        assertEquals(path, service.getItemPath(key));
        // The temporary path is the item path with .tmp added.
        assertEquals(path + ".tmp", service.getItemTempPath(key));
        service.setItemStatus(key, CacheItem.Status.CANCELLED);
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(key).status);
        // setItemStatusAt sets the index and the status together.
        service.setItemStatusAt(key, 5, CacheItem.Status.QUEUED);
        assertEquals(5, service.getItem(key).index);
        assertEquals(CacheItem.Status.QUEUED, service.getItem(key).status);
        service.setItemSize(key, 42);
        assertEquals(42, service.getItem(key).size);
        // The flag set here is the one isCached reports.
        service.setItemFlag(key, false);
        assertFalse(service.isCached(key));
    }

    @Test
    public void itemFallingOutOfAFullMapLosesItsFile() throws Exception {
        // A map with room for one item is registered under the name before the service starts.
        // Loading that name makes it the service's map, as the eviction below shows.
        AudioCacheService.registerCacheMap("capacity.cache", new AudioCacheMap(1, null));
        ServiceController<AudioCacheService> cache = startCache();
        send(cache, "LOAD_CACHE", "FILENAME", "capacity.cache");
        String first = download(cache, "/a1.mp3");

        // A second item overflows the one-item map, so a1 is evicted: DELETED names a1 and its
        // path, its file is removed, and the map drops it.
        download(cache, "/b2.mp3");

        Intent deleted = await("DELETED");
        assertEquals(url("/a1.mp3"), deleted.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(first, deleted.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(first).exists());
        assertFalse(cache.get().hasItem(url("/a1.mp3")));
    }
}
