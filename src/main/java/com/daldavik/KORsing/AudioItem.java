/*
 * An immutable record. Playlist tracks fill the player grid, which shows the title, and the track
 * editor takes the path and type from it.
 */
package com.daldavik.KORsing;

/**
 * One track of a playlist: its file's path, title, description and type.
 */
public class AudioItem {
    public final String path;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
