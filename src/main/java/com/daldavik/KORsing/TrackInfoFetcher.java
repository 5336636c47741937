/*
 * Builds a TrackInfo on a separate thread and calls the listener from that thread, not the main
 * one.
 */
package com.daldavik.KORsing;

import java.io.File;

/**
 * Looks at a track's file on its own thread. A missing file is reported as onStatus(message, -1), a
 * read error as onStatus(message, -3), each followed by onTrackInfo(null); otherwise onTrackInfo
 * gets the file's TrackInfo. Once cancelled it reports nothing more.
 */
public class TrackInfoFetcher extends Thread {
    public interface Listener {
        void onTrackInfo(TrackInfo trackInfo);

        void onStatus(String message, int code);
    }

    private final AudioItem item;
    private final Listener listener;
    /**
     * Volatile so a cancel from another thread is seen when run finishes.
     */
    private volatile boolean cancelled;

    public TrackInfoFetcher(AudioItem item, Listener listener) {
        super("TrackInfoFetcher");
        this.item = item;
        this.listener = listener;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        File file = new File(item.path);
        TrackInfo trackInfo = null;
        if (!file.exists()) {
            // onStatus calls are made without checking cancelled; only the final onTrackInfo is
            // withheld after a cancel.
            listener.onStatus("File not found: " + item.path, -1);
        } else {
            try {
                trackInfo = new TrackInfo(file);
            } catch (Exception e) {
                listener.onStatus(e.toString(), -3);
            }
        }
        // A read error leaves trackInfo null, so onTrackInfo(null) follows both failure reports.
        if (!cancelled) listener.onTrackInfo(trackInfo);
    }
}
