/*
 * Tests how AudioCacheService keeps its item map in named cache files. It covers opening a file
 * through AudioCacheLoader, saving through AudioCacheSaver, merging another file in, and recording
 * a download in the file that was current when it began. Each test sends intents to the service,
 * runs the services it starts by hand from the recorded starts (Robolectric only records a
 * startService), and reads the outcome from the recorded AudioCache broadcasts. Files are written
 * with AudioCacheSaver.writeCacheFile and checked in the app's file directory with
 * getFileStreamPath.
 */
package songs.world.nagarjuna.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest extends AudioCacheTestBase {

    /** As in a new process: nothing registered, the file alone holds the cache. */
    private ServiceController<AudioCacheService> reopen(String fileName) throws InterruptedException {
        // With no map held for the name, the LOADED broadcast that open waits for depends on what
        // the file holds.
        AudioCacheService.registerCacheMap(fileName, null);
        ServiceController<AudioCacheService> cache = startCache();
        // The FILENAME extra ties the LOADED broadcast to this file rather than to an earlier
        // open.
        assertEquals(fileName, open(cache, fileName, "LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        return cache;
    }

    @Test
    public void openReadsASavedFileAMissingOneIsSavedLaterAndALoadWaitsForTheSave() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setFileName(url("/a1.mp3"), "/music/a1.mp3");
        saved.setCached(url("/a1.mp3"), true);
        // The same map goes to a second file, so a later open can show that a load replaced in the
        // queue still reads its file.
        AudioCacheSaver.writeCacheFile(app, "open.cache", saved);
        AudioCacheSaver.writeCacheFile(app, "replaced.cache", saved);

        ServiceController<AudioCacheService> cache = reopen("open.cache");
        assertTrue(cache.get().isCached(url("/a1.mp3")));
        assertEquals("/music/a1.mp3", cache.get().getItemPath(url("/a1.mp3")));

        // new.cache does not exist, so the load ends in ERROR, yet the name stays current: the
        // SAVE with an empty name below writes new.cache.
        open(cache, "new.cache", "ERROR");
        assertFalse(app.getFileStreamPath("new.cache").exists());
        // An empty FILENAME saves to the current file, which the SAVED broadcast below names as
        // new.cache.
        send(cache, "SAVE_CACHE", "FILENAME", "");
        send(cache, "LOAD_CACHE", "FILENAME", "replaced.cache");
        send(cache, "LOAD_CACHE", "FILENAME", "queued.cache");
        // The saver is the only start recorded, so neither LOAD has started a loader while the
        // save is pending.
        Intent saverStart = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).peekNextStartedService());
        Robolectric.buildService(AudioCacheSaver.class, saverStart).create().startCommand(0, 1);
        assertEquals("new.cache", await("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath("new.cache").exists());
        // Once the save ends, one loader starts. Its ERROR shows it loads queued.cache, which does
        // not exist, so the later LOAD replaced the earlier one.
        runNext(AudioCacheLoader.class);
        await("ERROR");
        // A queued load that another replaced still reads its file when opened again.
        open(cache, "replaced.cache", "LOADED");
        assertTrue(cache.get().isCached(url("/a1.mp3")));
    }

    @Test
    public void lastDownloadSavesAndOnlyIfChangedWaitsForAChange() throws Exception {
        ServiceController<AudioCacheService> cache = startCache();
        // auto.cache is absent, so the open fails, but the name becomes current for the save that
        // follows the download.
        open(cache, "auto.cache", "ERROR");
        String path = download(cache, "/a1.mp3");
        // Finishing the only download starts a save without any SAVE_CACHE being sent.
        runNext(AudioCacheSaver.class);
        assertEquals("auto.cache", await("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));

        cache.withIntent(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 20);
        // Right after a save nothing has changed, so ONLY_IF_CHANGED starts no saver.
        assertNull(shadowOf(app).getNextStartedService());
        // The pause puts the item changes below later in time than the save.
        Thread.sleep(5);
        cache.get().setItemSize(url("/a1.mp3"), AUDIO.length);
        cache.get().setItemStatus(url("/a1.mp3"), CacheItem.Status.READY);
        cache.withIntent(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 21);
        runNext(AudioCacheSaver.class);
        await("SAVED");

        // Reopening from the file shows that path, size and READY status were all written.
        AudioCacheService reopened = reopen("auto.cache").get();
        assertTrue(reopened.isCached(url("/a1.mp3")));
        assertEquals(path, reopened.getItemPath(url("/a1.mp3")));
        assertEquals(AUDIO.length, reopened.getItem(url("/a1.mp3")).size);
        assertEquals(CacheItem.Status.READY, reopened.getItem(url("/a1.mp3")).status);
    }

    @Test
    public void mergeJoinsAnotherFileIntoTheCurrentCacheAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setFileName(url("/b2.mp3"), "/music/b2.mp3");
        other.setCached(url("/b2.mp3"), true);
        AudioCacheSaver.writeCacheFile(app, "other.cache", other);
        ServiceController<AudioCacheService> cache = startCache();
        open(cache, "main.cache", "ERROR");
        cache.get().setItemFlag(url("/a1.mp3"), true);

        // The loader is started directly with MERGE_AND_DELETE, not through a LOAD_CACHE sent to
        // the service.
        Robolectric.buildService(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(PREFIX + "extra.FILENAME", "other.cache")
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true)).create().startCommand(0, 1);

        assertEquals("other.cache", await("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        // Merging keeps what the current map held and adds the other file's items.
        assertTrue(cache.get().isCached(url("/a1.mp3")));
        assertEquals("/music/b2.mp3", cache.get().getItemPath(url("/b2.mp3")));
        // After merging and deleting, the service's preferences mark the other file as not found,
        // under notfound_ plus its name.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_other.cache", false));
        // The file is deleted in the background, so the test polls instead of checking once.
        waitFor(() -> !app.getFileStreamPath("other.cache").exists());
    }

    @Test
    public void downloadEndingForAnotherCacheFileIsRecordedThere() throws Exception {
        ServiceController<AudioCacheService> cache = startCache();
        open(cache, "first.cache", "ERROR");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        cache.withIntent(new Intent(PREFIX + "AudioCache.action.DOWNLOAD")
                .putExtra(PREFIX + "extra.FROM_URI", url("/a1.mp3"))
                .putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay)).startCommand(0, 30);
        Intent downloaderStart = shadowOf(app).getNextStartedService();
        // Switching to second.cache before the downloader runs makes the download end while a
        // different file is current.
        open(cache, "second.cache", "ERROR");

        Robolectric.buildService(FileDownloader.class, downloaderStart).create().startCommand(0, 1);
        // The downloader works in the background, so the test waits until it has started the
        // updater.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        runNext(AudioCacheUpdater.class);

        Intent downloaded = await("DOWNLOADED");
        assertEquals(url("/a1.mp3"), downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
        String path = downloaded.getStringExtra(PREFIX + "extra.TO_PATH");
        // Autoplay still fires after the current cache file changed.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The result is not added to second.cache, the map now current.
        assertFalse(cache.get().hasItem(url("/a1.mp3")));
        // Reopening first.cache shows the item recorded there, cached at the downloaded path.
        AudioCacheService first = reopen("first.cache").get();
        assertTrue(first.isCached(url("/a1.mp3")));
        assertEquals(path, first.getItemPath(url("/a1.mp3")));
    }
}
