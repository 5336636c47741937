/*
 * A static holder. Both callbacks overwrite the same volatile field, so readers on any thread see
 * whichever playlist arrived last, loaded or expanded.
 */
package com.daldavik.KORsing;

/**
 * The player's audio side. The playlist manager hands it each playlist it loads or expands, and it
 * keeps the latest; nothing in this app plays audio yet.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
