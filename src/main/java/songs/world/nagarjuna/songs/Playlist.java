/*
 * A playlist with final fields, plus two helpers that produce one. PlaylistLoader moves a playlist
 * to and from a properties file among the app's files. PlaylistExpander appends tracks from
 * parallel arrays to a template. Each tracks its progress in a volatile state, so another thread
 * can set CANCELLED, and each then stops early and keeps its partial result. A loader becomes a
 * Playlist through the package constructor, an expander through build().
 */
package songs.world.nagarjuna.songs;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * A playlist: its details and its tracks.
 */
public class Playlist {

    /** One track: the file it plays, its title, description and track type. */
    public static class Track {
        /**
         * Any of these may be null when read from a file that lacks the value.
         */
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String title;
    public final String description;
    public final String author;
    public final String imageUrl;
    /**
     * Stored as given, so the playlist shares this list with whoever built it.
     */
    public final List<Track> tracks;

    public Playlist(String id, String title, String description, String author, String imageUrl,
                    List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.author = author;
        this.imageUrl = imageUrl;
        this.tracks = tracks;
    }

    /**
     * Builds the playlist that loader has loaded.
     */
    Playlist(PlaylistLoader loader, Context context, byte flags) {
        // Takes the loader's fields as they stand, including the partial tracks of a cancelled
        // load.
        this(loader.id, loader.title, loader.description, loader.author, loader.imageUrl, loader.tracks);
    }

    /**
     * Reads and writes a playlist file among the app's files: a properties file with the time it
     * was saved, the details, and "track.N." plus file, title, description and type for each
     * track. Absent values stay null.
     */
    static class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * Volatile so that a CANCELLED set on another thread is seen by the load loop.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        long timestamp;
        String id;
        String title;
        String description;
        String author;
        String imageUrl;
        /**
         * Non-null from the start, so save works on a loader that never loaded.
         */
        List<Track> tracks = new ArrayList<>();

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            description = playlist.description;
            author = playlist.author;
            imageUrl = playlist.imageUrl;
            // Shares the playlist's list rather than copying it.
            tracks = playlist.tracks;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads filename; stops with the tracks read so far once state is CANCELLED.
         */
        void load(Context context, String filename) throws IOException {
            // Only PENDING moves to RUNNING. A loader that is already CANCELLED stays so and reads
            // no tracks.
            if (state == LoaderState.PENDING)
                state = LoaderState.RUNNING;
            final Properties properties = new Properties();
            try (InputStream in = context.openFileInput(filename)) {
                properties.load(in);
                // A missing timestamp or tracks entry makes the parse throw NumberFormatException,
                // which ends up below as FAILED with a wrapped IOException.
                timestamp = Long.parseLong(properties.getProperty("timestamp"));
                final int count = Integer.parseInt(properties.getProperty("tracks"));
                id = properties.getProperty("id");
                title = properties.getProperty("title");
                description = properties.getProperty("description");
                author = properties.getProperty("author");
                imageUrl = properties.getProperty("imageUrl");
                tracks = new ArrayList<>();
                // Example: with a count of 3 and a cancel after the first track, tracks may hold
                // just one entry, and the state stays CANCELLED.
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    final String prefix = "track." + i + ".";
                    tracks.add(new Track(properties.getProperty(prefix + "file"),
                        properties.getProperty(prefix + "title"),
                        properties.getProperty(prefix + "description"),
                        properties.getProperty(prefix + "type")));
                }
            } catch (FileNotFoundException e) {
                // Rethrown unwrapped so callers can tell a missing file from a broken one; this
                // catch must precede the IOException one.
                state = LoaderState.FAILED;
                throw e;
            } catch (IOException | RuntimeException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unable to read playlist " + filename, e);
            }
            // Only a load still RUNNING becomes FINISHED; a load cancelled midway keeps CANCELLED.
            if (state == LoaderState.RUNNING)
                state = LoaderState.FINISHED;
        }

        /**
         * Writes filename, stamped with the current time.
         */
        void save(Context context, String filename) throws IOException {
            // The timestamp is updated even if the write below fails.
            timestamp = System.currentTimeMillis();
            final Properties properties = new Properties();
            properties.setProperty("timestamp", Long.toString(timestamp));
            // The count tells load how many "track.N." prefixes to read back.
            properties.setProperty("tracks", Integer.toString(tracks.size()));
            put(properties, "id", id);
            put(properties, "title", title);
            put(properties, "description", description);
            put(properties, "author", author);
            put(properties, "imageUrl", imageUrl);
            for (int i = 0; i < tracks.size(); ++i) {
                final Track track = tracks.get(i);
                final String prefix = "track." + i + ".";
                put(properties, prefix + "file", track.file);
                put(properties, prefix + "title", track.title);
                put(properties, prefix + "description", track.description);
                put(properties, prefix + "type", track.type);
            }
            // Writes the file directly in MODE_PRIVATE, replacing any earlier content.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                properties.store(out, null);
            }
        }

        private static void put(Properties properties, String key, String value) {
            // Properties rejects null values, so null fields are left out, and load then reads
            // them back as null.
            if (value != null)
                properties.setProperty(key, value);
        }
    }

    /**
     * Makes a playlist from a template and parallel arrays of files, titles, descriptions and
     * track types: the template's tracks, then one for each file that the template doesn't hold.
     */
    static class PlaylistExpander {
        enum ExpanderState { PENDING, RUNNING, CANCELLED, FINISHED }

        volatile ExpanderState state = ExpanderState.PENDING;
        final String id;
        String title;
        String description;
        String author;
        String imageUrl;
        private final List<Track> templateTracks;
        /**
         * Starts empty, so build() before expand() gives a playlist without tracks.
         */
        private List<Track> tracks = new ArrayList<>();

        PlaylistExpander(String id, List<Track> tracks) {
            this.id = id;
            this.templateTracks = tracks;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Stops with the tracks made so far once cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == ExpanderState.PENDING)
                state = ExpanderState.RUNNING;
            // A copy, so the template's list is never changed, and every template track is kept.
            tracks = new ArrayList<>(templateTracks);
            // Only the template's files are excluded. Example: template {a} and files [a, b, b]
            // give a, b, b.
            final Set<String> templateFiles = new HashSet<>();
            for (Track track : tracks)
                templateFiles.add(track.file);
            // titles, descriptions and trackTypes must be at least as long as files, or indexing
            // them throws.
            for (int i = 0; i < files.length && !isCancelled(); ++i) {
                if (!templateFiles.contains(files[i]))
                    tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (state == ExpanderState.RUNNING)
                state = ExpanderState.FINISHED;
            return this;
        }

        Playlist build() {
            // Passes the expander's current list. A later expand assigns a new list, so it does
            // not alter a playlist already built.
            return new Playlist(id, title, description, author, imageUrl, tracks);
        }
    }
}
