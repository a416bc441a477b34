/*
 * Tests the playlist manager service, started with intents as Android would. It covers loading a
 * saved playlist file into the shared playlist, expanding that playlist with tracks from
 * string-array resources and saving it, saving alone, cancelling a queued load or a running
 * expansion, and the static helpers that report what the service is doing. Outcomes are read from
 * local broadcasts recorded with AudioCacheTestBase.recordLocalBroadcasts. Failures arrive as
 * BCAST_ERROR or BCAST_PLAYLIST_NOT_LOADED, with a PlaylistStatus name in the STATUS extra. The
 * shared playlist is static state: loads replace it, and expansion and saving read it.
 */
package songs.world.nagarjuna.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of each extra key the tests put or read.
     */
    private static final String EXTRA = "songs.world.nagarjuna.songs.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;
    private int startId;

    /** Template tracks whose copying waits, so a test can act while an expansion runs. */
    private static class BlockingTracks extends ArrayList<Playlist.Track> {
        /**
         * entered is counted down once the expansion reaches the copy; release lets that copy
         * finish.
         */
        final CountDownLatch entered = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);

        @Override
        public Object[] toArray() {
            // Signals the test that the expansion is running and is held here.
            entered.countDown();
            try {
                // The wait is bounded at 10 seconds, after which the copy goes ahead, so a test
                // that never releases fails instead of hanging.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            return super.toArray();
        }
    }

    @Before
    public void recordBroadcasts() {
        broadcasts = AudioCacheTestBase.recordLocalBroadcasts(
                Audioplayer_1585485670_7451a0ed93_PlaylistManager.BCAST_PLAYLIST_LOADED,
                Audioplayer_1585485670_7451a0ed93_PlaylistManager.BCAST_PLAYLIST_NOT_LOADED,
                Audioplayer_1585485670_7451a0ed93_PlaylistManager.BCAST_PLAYLIST_EXPANDED,
                Audioplayer_1585485670_7451a0ed93_PlaylistManager.BCAST_PLAYLIST_SAVED,
                Audioplayer_1585485670_7451a0ed93_PlaylistManager.BCAST_ERROR);
    }

    private static Intent action(String name) {
        // An explicit intent aimed at the manager class, its action built from the manager's key
        // prefix.
        return new Intent(Audioplayer_1585485670_7451a0ed93_PlaylistManager.getKeyPrefix() + "action." + name, null,
                RuntimeEnvironment.getApplication(), Audioplayer_1585485670_7451a0ed93_PlaylistManager.class);
    }

    private ServiceController<Audioplayer_1585485670_7451a0ed93_PlaylistManager> start(Intent intent) {
        return Robolectric.buildService(Audioplayer_1585485670_7451a0ed93_PlaylistManager.class, intent)
                .create().startCommand(0, ++startId);
    }

    private Intent await(String action) throws InterruptedException {
        return AudioCacheTestBase.take(broadcasts, action);
    }

    private String awaitError() throws InterruptedException {
        return await(Audioplayer_1585485670_7451a0ed93_PlaylistManager.BCAST_ERROR).getStringExtra(EXTRA + "STATUS");
    }

    private static Playlist playlist(String id, List<Playlist.Track> tracks) {
        // Adds one track to the list it is given, so the caller's list, a BlockingTracks included,
        // ends with song1.
        tracks.add(new Playlist.Track("song1.mp3", "Song 1", "The first", "audio"));
        return new Playlist(id, "Title " + id, "About " + id, "Author", "http://127.0.0.1/cover.png", tracks);
    }

    private static void assertSamePlaylist(Playlist expected, Playlist actual) {
        // Playlists are compared field by field and track by track, so two separate instances with
        // the same content match.
        assertEquals(Arrays.asList(expected.id, expected.title, expected.description, expected.author, expected.imageUrl),
                Arrays.asList(actual.id, actual.title, actual.description, actual.author, actual.imageUrl));
        assertEquals(expected.tracks.size(), actual.tracks.size());
        for (int i = 0; i < expected.tracks.size(); ++i) {
            Playlist.Track e = expected.tracks.get(i);
            Playlist.Track a = actual.tracks.get(i);
            assertEquals(Arrays.asList(e.file, e.title, e.description, e.type),
                    Arrays.asList(a.file, a.title, a.description, a.type));
        }
    }

    /** Loads fileName through the service and returns the shared playlist it then holds. */
    private Playlist loadBack(String fileName) throws InterruptedException {
        start(Audioplayer_1585485670_7451a0ed93_PlaylistManager.buildLoadIntent(app, fileName));
        Intent loaded = await(Audioplayer_1585485670_7451a0ed93_PlaylistManager.BCAST_PLAYLIST_LOADED);
        assertEquals(fileName, loaded.getStringExtra(EXTRA + "FILENAME"));
        // The PLAYLIST_ID of the loaded broadcast is the id of the playlist now shared.
        assertEquals(Audioplayer_1585485670_7451a0ed93_PlaylistManager.getSharedPlaylist().id,
                loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        return Audioplayer_1585485670_7451a0ed93_PlaylistManager.getSharedPlaylist();
    }

    @Test
    public void loadSharesASavedPlaylistAndReportsStaleMissingAndEmptyNames() throws Exception {
        Playlist saved = playlist("load", new ArrayList<>());
        new Playlist.PlaylistLoader(saved).save(app, "load.playlist");

        assertSamePlaylist(saved, loadBack("load.playlist"));
        // The loaded playlist is the same object that AudioService hands out.
        assertSame(Audioplayer_1585485670_7451a0ed93_PlaylistManager.getSharedPlaylist(), AudioService.getPlaylist());

        // Sleeping 20 ms makes the file older than the 10 ms allowed next, so that load is refused
        // as STALE.
        Thread.sleep(20);
        start(Audioplayer_1585485670_7451a0ed93_PlaylistManager.buildLoadIntent(app, "load.playlist")
                .putExtra(Audioplayer_1585485670_7451a0ed93_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", await(Audioplayer_1585485670_7451a0ed93_PlaylistManager.BCAST_PLAYLIST_NOT_LOADED)
                .getStringExtra(EXTRA + "STATUS"));
        // A missing file is reported through NOT_LOADED with status NOT_FOUND, not as an error.
        start(Audioplayer_1585485670_7451a0ed93_PlaylistManager.buildLoadIntent(app, "missing.playlist"));
        assertEquals("NOT_FOUND", await(Audioplayer_1585485670_7451a0ed93_PlaylistManager.BCAST_PLAYLIST_NOT_LOADED)
                .getStringExtra(EXTRA + "STATUS"));
        // An empty name ends in BCAST_ERROR with ERROR_LOADING.
        start(Audioplayer_1585485670_7451a0ed93_PlaylistManager.buildLoadIntent(app, ""));
        assertEquals("ERROR_LOADING", awaitError());
    }

    @Test
    public void expandAddsTracksFromStringArraysAndSavesThem() throws Exception {
        Resources res = app.getResources();
        // Android's own string arrays give the files, titles, descriptions and track types. They
        // are read here so the expectation follows whatever they hold.
        String[] files = res.getStringArray(android.R.array.organizationTypes);
        String[] titles = res.getStringArray(android.R.array.emailAddressTypes);
        String[] descriptions = res.getStringArray(android.R.array.imProtocols);
        String[] types = res.getStringArray(android.R.array.phoneTypes);
        List<Playlist.Track> tracks = new ArrayList<>();
        // The template already holds a track for files[0], so expansion adds no second track for
        // that file.
        tracks.add(new Playlist.Track(files[0], "Mine", "Held already", "audio"));
        Playlist template = playlist("expand", tracks);
        Audioplayer_1585485670_7451a0ed93_PlaylistManager.setSharedPlaylist(template);

        start(action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.organizationTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.imProtocols)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "FILENAME", "expanded.playlist")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals("expand", await(Audioplayer_1585485670_7451a0ed93_PlaylistManager.BCAST_PLAYLIST_EXPANDED)
                .getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audioplayer_1585485670_7451a0ed93_PlaylistManager.getSharedPlaylist();
        List<Playlist.Track> expected = new ArrayList<>(template.tracks);
        // The expected tracks are the template's, then one for each remaining file from index 1,
        // each taking title, description and type from the same index of the other arrays.
        for (int i = 1; i < files.length; ++i)
            expected.add(new Playlist.Track(files[i], titles[i], descriptions[i], types[i]));
        assertSamePlaylist(new Playlist("expand", template.title, template.description, template.author,
                template.imageUrl, expected), expanded);
        // SAVE_AFTER_EXPANDING makes the expansion end with a save to FILENAME.
        assertEquals("expanded.playlist", await(Audioplayer_1585485670_7451a0ed93_PlaylistManager.BCAST_PLAYLIST_SAVED)
                .getStringExtra(EXTRA + "FILENAME"));
        // Loading the saved file back yields the expanded playlist.
        assertSamePlaylist(expanded, loadBack("expanded.playlist"));

        // With no shared playlist, expansion has nothing to extend and ends in ERROR_EXPANDING.
        Audioplayer_1585485670_7451a0ed93_PlaylistManager.setSharedPlaylist(null);
        start(action("EXPAND"));
        assertEquals("ERROR_EXPANDING", awaitError());
    }

    @Test
    public void saveWritesTheSharedPlaylist() throws Exception {
        Playlist playlist = playlist("save", new ArrayList<>());
        Audioplayer_1585485670_7451a0ed93_PlaylistManager.setSharedPlaylist(playlist);

        start(action("SAVE").putExtra(EXTRA + "FILENAME", "save.playlist"));

        assertEquals("save.playlist", await(Audioplayer_1585485670_7451a0ed93_PlaylistManager.BCAST_PLAYLIST_SAVED)
                .getStringExtra(EXTRA + "FILENAME"));
        assertSamePlaylist(playlist, loadBack("save.playlist"));
        // Saving with no shared playlist likewise ends in ERROR_SAVING.
        Audioplayer_1585485670_7451a0ed93_PlaylistManager.setSharedPlaylist(null);
        start(action("SAVE").putExtra(EXTRA + "FILENAME", "save.playlist"));
        assertEquals("ERROR_SAVING", awaitError());
    }

    /** Starts an expansion and returns once it runs, held until the tracks are released. */
    private BlockingTracks startHeldExpansion(ServiceController<Audioplayer_1585485670_7451a0ed93_PlaylistManager> manager)
            throws InterruptedException {
        // A track list whose copy blocks. All four resource ids name the same array, since only
        // the hold matters here.
        BlockingTracks tracks = new BlockingTracks();
        Audioplayer_1585485670_7451a0ed93_PlaylistManager.setSharedPlaylist(playlist("held", tracks));
        manager.withIntent(action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.organizationTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.organizationTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.organizationTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.organizationTypes)).startCommand(0, ++startId);
        // Returns once the expansion has reached the copy and is held there.
        assertTrue(tracks.entered.await(10, TimeUnit.SECONDS));
        return tracks;
    }

    @Test
    public void cancelEndsAQueuedLoadAndARunningExpansion() throws Exception {
        new Playlist.PlaylistLoader(playlist("cancel", new ArrayList<>())).save(app, "cancel.playlist");
        ServiceController<Audioplayer_1585485670_7451a0ed93_PlaylistManager> manager =
                Robolectric.buildService(Audioplayer_1585485670_7451a0ed93_PlaylistManager.class).create();
        // The manager's worker looper, read by reflection. Pausing it keeps the load below queued.
        Looper worker = ReflectionHelpers.getField(manager.get(), "mServiceLooper");
        shadowOf(worker).pause();
        manager.withIntent(Audioplayer_1585485670_7451a0ed93_PlaylistManager.buildLoadIntent(app, "cancel.playlist"))
                .startCommand(0, ++startId);
        // CANCEL arrives before the load has run. Once the worker resumes, the load ends in
        // CANCELLED_LOADING instead of LOADED.
        manager.withIntent(action("CANCEL")).startCommand(0, ++startId);
        shadowOf(worker).unPause();
        assertEquals("CANCELLED_LOADING", awaitError());

        manager = Robolectric.buildService(Audioplayer_1585485670_7451a0ed93_PlaylistManager.class).create();
        BlockingTracks tracks = startHeldExpansion(manager);
        // This CANCEL arrives while the expansion is held mid-copy. After release, the expansion
        // ends in CANCELLED_EXPANDING.
        manager.withIntent(action("CANCEL")).startCommand(0, ++startId);
        tracks.release.countDown();
        assertEquals("CANCELLED_EXPANDING", awaitError());
    }

    @Test
    public void statusHelpersAnswerWithTheLastStatusSet() throws Exception {
        BlockingTracks tracks = startHeldExpansion(
                Robolectric.buildService(Audioplayer_1585485670_7451a0ed93_PlaylistManager.class).create());

        // While the copy is held, the last status is EXPANDING, and each helper counts it.
        assertTrue(Audioplayer_1585485670_7451a0ed93_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_1585485670_7451a0ed93_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audioplayer_1585485670_7451a0ed93_PlaylistManager.isSavingOrExpanding(app));
        tracks.release.countDown();
        // Once EXPANDED is broadcast, the status has moved on and none of the helpers counts it.
        await(Audioplayer_1585485670_7451a0ed93_PlaylistManager.BCAST_PLAYLIST_EXPANDED);
        assertFalse(Audioplayer_1585485670_7451a0ed93_PlaylistManager.isExpanding(app));
        assertFalse(Audioplayer_1585485670_7451a0ed93_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Audioplayer_1585485670_7451a0ed93_PlaylistManager.isSavingOrExpanding(app));
    }
}
