/*
 * Holds the playlist it was last told of in a static volatile field, so a playlist set on one
 * thread is visible to readers on others. Loading and expanding both simply replace the playlist,
 * and the later call wins.
 */
package songs.world.nagarjuna.songs;

/**
 * The app's audio service as far as the playlist manager reaches it: it is told of each playlist
 * loaded or expanded and keeps the last one. The player itself is not part of this project.
 */
final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /** The playlist it was told of last, or null. */
    static Playlist getPlaylist() {
        return playlist;
    }
}
