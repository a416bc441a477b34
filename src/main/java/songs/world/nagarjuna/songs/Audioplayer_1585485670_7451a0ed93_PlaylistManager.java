/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread and reports
 * each outcome as a local broadcast. The static sharedPlaylist carries data between requests: a
 * successful load or expand stores its result there, and EXPAND and SAVE read their input from it.
 * Each step goes through setStatus, which also persists the status to shared preferences, so the
 * static readStatus helpers can query progress from other components. CANCEL is handled on the
 * main thread in onStartCommand, and onDestroy also cancels an unfinished loader or expander.
 */
package songs.world.nagarjuna.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} which loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Audioplayer_1585485670_7451a0ed93_PlaylistManager extends IntentService {
    /** Action for loading a playlist. */
    private static final String ACTION_LOAD = "songs.world.nagarjuna.songs.Audioplayer_1585485670_7451a0ed93.PlaylistManager.action.LOAD";

    /** Action for expanding a playlist. */
    private static final String ACTION_EXPAND = "songs.world.nagarjuna.songs.Audioplayer_1585485670_7451a0ed93.PlaylistManager.action.EXPAND";

    /** Action for saving a playlist. */
    private static final String ACTION_SAVE = "songs.world.nagarjuna.songs.Audioplayer_1585485670_7451a0ed93.PlaylistManager.action.SAVE";

    /** Action for canceling the playlist manager. */
    private static final String ACTION_CANCEL = "songs.world.nagarjuna.songs.Audioplayer_1585485670_7451a0ed93.PlaylistManager.action.CANCEL";

    /**
     * Sent after a fresh playlist was loaded, with the file name and playlist id; sharedPlaylist
     * already holds that playlist when the broadcast goes out.
     */
    public static final String BCAST_PLAYLIST_LOADED =
        "songs.world.nagarjuna.songs.Audioplayer_1585485670_7451a0ed93.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Sent when loading ended without a playlist and without cancellation; EXTRA_STATUS carries
     * the status reached, for example STALE or NOT_FOUND.
     */
    public static final String BCAST_PLAYLIST_NOT_LOADED =
        "songs.world.nagarjuna.songs.Audioplayer_1585485670_7451a0ed93.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Carries the id of the expanded playlist, which is by then the shared playlist.
     */
    public static final String BCAST_PLAYLIST_EXPANDED =
        "songs.world.nagarjuna.songs.Audioplayer_1585485670_7451a0ed93.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Carries the file name the playlist was written to.
     */
    public static final String BCAST_PLAYLIST_SAVED =
        "songs.world.nagarjuna.songs.Audioplayer_1585485670_7451a0ed93.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** An operation failed or was cancelled. */
    public static final String BCAST_ERROR =
        "songs.world.nagarjuna.songs.Audioplayer_1585485670_7451a0ed93.PlaylistManager.broadcast.ERROR";

    /**
     * Shared preferences file that holds the persisted status, so readStatus can read it through
     * any ContextWrapper.
     */
    private static final String PREFERENCES_NAME =
        "songs.world.nagarjuna.songs.Audioplayer_1585485670_7451a0ed93.PlaylistManager";

    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Extras use this prefix, which differs from the action and broadcast prefix returned by
     * getKeyPrefix.
     */
    private static final String EXTRA_PREFIX =
        "songs.world.nagarjuna.songs.PlaylistManager.extra.";

    /**
     * LOAD parameter: the maximum age in milliseconds of the stored playlist. A value of 0 or less
     * accepts any age. If the extra is absent, the default is one day (86400000 ms).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Parameter for LOAD and SAVE: the name of the playlist file.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Broadcast extra: the name of the current status.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Parameter for EXPAND: the resource ID of the string array of files.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * Parameter for EXPAND: the resource ID for localized titles.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    /**
     * EXPAND parameters: resource ids of the string arrays passed to the expander together with
     * the files and titles arrays.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * EXPAND parameter: if true and EXTRA_FILENAME is not empty, the expanded playlist is saved to
     * that file after the EXPANDED broadcast. A null name still enables saving, and savePlaylist
     * then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /** The playlist currently held by the manager. */
    private static Playlist sharedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread and cancel it while
     * the worker thread uses it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Holds the loader of the current load, or the one wrapping the playlist during a save; it is
     * replaced for every operation.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set by CANCEL and never reset, so it affects every later LOAD and EXPAND handled by this
     * service instance.
     */
    private volatile boolean cancelRequested;

    /**
     * Mirrors the persisted status; it supplies EXTRA_STATUS in broadcasts and lets onDestroy
     * avoid cancelling a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * Tells if the playlist manager is currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper c) {
        // Reads the persisted status, so it works from any component holding a ContextWrapper.
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells if the playlist manager is currently loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells if the playlist manager is currently saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1585485670_7451a0ed93_PlaylistManager() {
        // The name is used for the worker thread.
        super("Audioplayer_1585485670_7451a0ed93_PlaylistManager");
    }

    /**
     * Builder for LOAD Intent.
     */
    static Intent buildLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Audioplayer_1585485670_7451a0ed93_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 makes loadPlaylist accept the file whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the prefix of the actions and broadcasts of this service.
     * This is "songs.world.nagarjuna.songs.Audioplayer_1585485670_7451a0ed93.PlaylistManager.".
     *
     * @return the prefix (including final dot)
     */
    public static String getKeyPrefix() {
        // Cuts the "action.LOAD" suffix. For example, "...PlaylistManager.action.LOAD" becomes
        // "...PlaylistManager.", which all action and broadcast constants share.
        return ACTION_LOAD.substring(0, ACTION_LOAD.length() - "action.LOAD".length());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before onHandleIntent runs, because every branch there sends through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress, since
        // savePlaylist also keeps its loader in this field.
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING ||
            	loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
            expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoadingOrExpanding returns true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                	86400000L);

                Playlist playlist;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after loading, so a loaded playlist is discarded and
                    // an ERROR broadcast with CANCELLED_LOADING is sent instead. A cancelled
                    // expander left over from an earlier EXPAND also counts.
                    if (cancelRequested || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        final Intent loadedIntent = new Intent();

                        loadedIntent.setAction(BCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is set before sending, so receivers can fetch it
                        // with getSharedPlaylist.
                        sharedPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    } else {
                        final Intent failedIntent = new Intent();

                        failedIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        failedIntent.putExtra(EXTRA_STATUS, status.name());
                        failedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(failedIntent);
                    }
                } else {
                    // Reached for a null or empty file name.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is read once, so this run keeps using the same template even if
                // sharedPlaylist changes.
                Playlist template = sharedPlaylist;
                Playlist expanded = null;

                if (template != null) {
                    final String templatePlaylistId = template.id;
                    // A missing id arrives as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String resultFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a file name other than "" and the flag set; the flag defaults
                    // to false.
                    boolean saveResult = !"".equals(resultFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived earlier skips the expansion entirely.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                    } else {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field so CANCEL and onDestroy can cancel it while it
                            // runs.
                            expander = new Playlist.PlaylistExpander(template.id, template.tracks);

                            if (expander != null) {
                                final String[] templateFiles = resources.getStringArray(filesResId);
                                final String[] templateTitles = resources.getStringArray(titlesResId);
                                final String[] templateDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] templateTrackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander exp = expander;

                                exp.title = template.title;
                                exp.description = template.description;
                                exp.author = template.author;
                                exp.imageUrl = template.imageUrl;
                                // The template's metadata is copied to the expander before
                                // expanding, and build produces a new playlist from the expanded
                                // tracks.
                                expanded = exp.expand(templateFiles, templateTitles, templateDescriptions, templateTrackTypes).build();
                            }
                        }
                    }

                    // Cancellation during expansion takes precedence over any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the template, not the expanded playlist.
                        AudioService.onPlaylistExpanded(template);

                        final Intent bcastIntent = new Intent();

                        bcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the template before the broadcast, so a
                        // following SAVE writes the expanded version.
                        sharedPlaylist = expanded;
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(bcastIntent);

                        // This runs after the EXPANDED broadcast; the status then moves to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        if (saveResult) {
                            savePlaylist(expanded, resultFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                    }
                } else {
                    // There is no template, because nothing was loaded, expanded or set
                    // beforehand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = sharedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Null playlist and file name checks are left to savePlaylist, which reports them
                // as ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while the worker is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping leads to onDestroy, which repeats the cancellation for any unfinished work.
            stopSelf();
        }
        // CANCEL is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist from the given file. Returns null if the file is
     * missing, unreadable or older than the given maximum age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A fresh loader per load keeps an earlier cancellation from carrying over.
        this.loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            Playlist pl = null;

            try {
                // The time is taken before reading, so the time spent reading the file is not
                // counted as age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !(loader.state == Playlist.PlaylistLoader.LoaderState.FAILED)) {
                    // Example: now = 1,000,000 and timestamp = 900,000 give age 100,000, which is
                    // within one day, so the playlist is fresh. A timestamp in the future gives a
                    // negative age and is rejected unless maxAgeMillis is 0 or less.
                    long age = now - loader.timestamp;

                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        pl = new Playlist(loader, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // pl is null after cancellation, a FAILED state, a stale file or an exception.
            return pl;
        }
        return null;
    }

    /**
     * Returns UNKNOWN when no status was stored yet; valueOf throws IllegalArgumentException if
     * the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent savedIntent = new Intent();

        savedIntent.setAction(BCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * EXTRA_STATUS is taken from the field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();

        errorIntent.setAction(BCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * commit writes synchronously, so a readStatus call made right afterwards sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets other code supply the playlist that the next EXPAND or SAVE will use.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        // Starts true and is cleared only after the write succeeds, so every other path ends in an
        // error broadcast.
        boolean errorSaving = true;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the loader field while writing; onDestroy leaves it alone because the status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    errorSaving = false;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Covers a null playlist, a null or empty file name and an IOException from the write.
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, keeping the field and the persisted value in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_KEY_STATUS, status);
    }

    /**
     * Returns the last loaded, expanded or set playlist, or null before any of these happened.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
}
