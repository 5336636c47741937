/*
 * Immutable holder for the three tag values read from a track file; any may be null.
 */
package com.daldavik.KORsing;

/**
 * The tags read from a track's file; a field is null where the file has none.
 */
public class TrackTags {
    public final String title;
    public final String artist;
    public final String album;

    public TrackTags(String title, String artist, String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
    }
}
