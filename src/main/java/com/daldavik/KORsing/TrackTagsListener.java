/*
 * Callback that delivers one track's tags, or null.
 */
package com.daldavik.KORsing;

/**
 * Receives the tags read from a track's file, or null if it has none.
 */
public interface TrackTagsListener {
    void onTagsRead(TrackTags tags);
}
