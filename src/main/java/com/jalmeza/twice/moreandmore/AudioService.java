package com.jalmeza.twice.moreandmore;

// Stand-in for the app's audio player, which is not among these files: it only keeps the playlist
// that the playlist manager hands it, for the player to use. No playback.
public final class AudioService {
    /**
     * volatile, so a playlist handed over on one thread is seen by readers on another.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * Replaces any loaded playlist; the last call wins.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
