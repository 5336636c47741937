/*
 * Holds a playlist's header and track list, with two helpers that produce one. PlaylistFileHandler
 * turns the playlist into JSON in a private app file and back, and PlaylistExpander collects
 * tracks from parallel arrays before building one. Both keep a volatile state that another thread
 * can set to CANCELLED; the worker checks it between buffers or tracks and then stops early or
 * returns null.
 */
package com.daldavik.KORsing;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header and its tracks. PlaylistFileHandler keeps one in a JSON file in the app's
 * files directory; PlaylistExpander builds one from arrays of track data.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String subtitle;
    public String author;
    public String description;
    public String imageName;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads (open, then read) or saves one playlist file. The file's timestamp is the time it was
     * last written. A cancel, set from another thread through state, stops the work between steps.
     */
    public static class PlaylistFileHandler {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Written by the worker as it moves on and by another thread to cancel; volatile so the
         * worker sees a cancel on its next check.
         */
        public volatile State state = State.PENDING;
        public long timestamp;
        private final Playlist playlist;
        /**
         * The text read by open; read parses it, so read needs open first.
         */
        private String content;

        public PlaylistFileHandler() {
            this(null);
        }

        public PlaylistFileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        private void moveTo(State next) {
            // A cancel is sticky: once CANCELLED, later steps cannot move the handler back to
            // RUNNING or DONE.
            if (state != State.CANCELLED) state = next;
        }

        /**
         * Reads the file and its timestamp.
         * @throws java.io.FileNotFoundException if there is no such file.
         */
        public void open(Context context, String filename) throws IOException {
            moveTo(State.RUNNING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            // A cancel stops the reading loop with content cut short; open still returns normally,
            // leaving read to fail parsing or return null.
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (!isCancelled() && (count = in.read(buffer)) > 0) bytes.write(buffer, 0, count);
            } finally {
                in.close();
            }
            content = bytes.toString("UTF-8");
            // The modification time of the file just read, in milliseconds; it is 0 if the file
            // vanished in between.
            timestamp = context.getFileStreamPath(filename).lastModified();
        }

        /**
         * @return the playlist in the opened file, or null if cancelled.
         */
        public Playlist read(Context context) throws IOException {
            try {
                JSONObject json = new JSONObject(content);
                // Only id and tracks are required; a missing one throws a JSONException, rethrown
                // as IOException. Every other field falls back to null.
                Playlist result = new Playlist(json.getString("id"), json.optString("title", null));
                result.subtitle = json.optString("subtitle", null);
                result.author = json.optString("author", null);
                result.description = json.optString("description", null);
                result.imageName = json.optString("imageName", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) return null;
                    JSONObject track = tracks.getJSONObject(i);
                    result.tracks.add(new AudioItem(track.optString("path", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                // Reached only when every track was read without a cancel.
                moveTo(State.DONE);
                return result;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Needs a handler made with a playlist; one made with the no-argument constructor has
         * none. The file is replaced whole, and a cancel does not stop the write.
         */
        public void save(Context context, String filename) throws IOException {
            moveTo(State.RUNNING);
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                // A null field removes the key instead of storing a JSON null, so on read it is
                // missing and comes back as null.
                json.put("subtitle", playlist.subtitle);
                json.put("author", playlist.author);
                json.put("description", playlist.description);
                json.put("imageName", playlist.imageName);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.put("path", item.path);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                moveTo(State.DONE);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** True if the opened file holds nothing. */
        public boolean isEmpty() {
            // Also true before open, when there is no content yet.
            return content == null || content.trim().length() == 0;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Builds a playlist with the given id and title, the header fields set on it and the tracks
     * added to it. A cancel is checked between tracks; a cancelled expander builds nothing.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String title;
        public String subtitle;
        public String author;
        public String description;
        public String imageName;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistFileHandler.State state = PlaylistFileHandler.State.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track for each file, with the title, description and type at the same index.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only the first call moves PENDING to RUNNING; a cancelled or built expander keeps
            // its state.
            if (state == PlaylistFileHandler.State.PENDING) state = PlaylistFileHandler.State.RUNNING;
            // The title, description and type arrays must be at least as long as files. A cancel
            // stops adding at the next track, leaving the earlier ones in place.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        /**
         * @return the playlist, or null if cancelled.
         */
        public Playlist build() {
            if (isCancelled()) return null;
            Playlist playlist = new Playlist(id, title);
            playlist.subtitle = subtitle;
            playlist.author = author;
            playlist.description = description;
            playlist.imageName = imageName;
            // The tracks are copied into the new playlist's own list, so later addTracks calls do
            // not change it.
            playlist.tracks.addAll(tracks);
            state = PlaylistFileHandler.State.DONE;
            return playlist;
        }

        public void cancel() {
            // Unlike the file handler, this overwrites any state, DONE included; a playlist
            // already built is not affected.
            state = PlaylistFileHandler.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFileHandler.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFileHandler.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFileHandler.State.RUNNING;
        }
    }
}
