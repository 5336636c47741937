/*
 * Wraps an access-ordered LinkedHashMap whose removeEldestEntry hook enforces the capacity, so any
 * insertion past capacity drops the least recently used entry and deletes its file. The setters
 * create missing entries on demand, so writing to an unknown URI adds it. Every access to items
 * holds the map's monitor. Listeners are read from volatile fields, and setItemStatus calls its
 * listener only after the lock is released. Callers outside the map get copies, never the live
 * CacheItem objects.
 */
package com.daldavik.KORsing;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, by URI, in least recently used order. Past its capacity the
 * least recently used entry is evicted: its file is deleted and the eviction listener told.
 * Used from the service's main thread and from the loader, saver and updater threads.
 */
public class AudioCacheMap {
    public interface EvictionListener {
        void onFileDeleted(String fileURI, String filePath, boolean success);
    }

    /** A map with no entries, standing for "no cache". */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    volatile CacheStatusListener statusListener;
    volatile EvictionListener evictionListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, EvictionListener evictionListener) {
        this.evictionListener = evictionListener;
        // With access order set to true, get() as well as put() moves an entry to the end, so even
        // isCached or getPath count as use for eviction.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each insertion. With capacity 2, adding a third URI evicts the
                // one touched longest ago. A capacity of 0, as in EMPTY_MAP, evicts every entry
                // right after it is added.
                if (size() <= capacity) return false;
                evict(eldest.getValue());
                return true;
            }
        };
    }

    private void evict(CacheItem item) {
        File file = new File(item.path);
        // An entry with an empty path or no file on disk is dropped silently. The listener hears
        // only of actual delete attempts, with success false when the delete failed.
        if (item.path.length() > 0 && file.exists()) {
            boolean success = file.delete();
            EvictionListener listener = evictionListener;
            if (listener != null) listener.onFileDeleted(item.uri, item.path, success);
        }
    }

    /** Returns the entry for uri, creating it if there is none. */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            // A new entry starts with a blank path, not cached, value 0 and READY.
            item = new CacheItem(uri, "", false, 0, CacheItem.Status.READY);
            items.put(uri, item);
        }
        return item;
    }

    public synchronized void setBoolean(String uri, boolean value) {
        entry(uri).cached = value;
    }

    public synchronized void setIntValue(String uri, int value) {
        entry(uri).value = value;
    }

    public synchronized void setFilePath(String uri, String path) {
        entry(uri).path = path;
    }

    public void setItemWithValue(String uri, int value, CacheItem.Status status) {
        setIntValue(uri, value);
        setItemStatus(uri, status);
    }

    public void setItemStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            entry(uri).status = status;
        }
        // The listener is read once into a local, so a concurrent change of the field cannot null
        // it between the check and the call.
        CacheStatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(uri, status);
    }

    public synchronized boolean hasEntry(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    public String getFileName(String uri) {
        return new File(getPath(uri)).getName();
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        // Returns null for an unknown URI, unlike getItem, which returns an empty READY item.
        return item != null ? item.status : null;
    }

    /** A copy of the entry for uri, or an empty item. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? copy(item) : CacheItem.empty();
    }

    /** Copies of all entries, least recently used first. */
    synchronized List<CacheItem> getItems() {
        List<CacheItem> list = new ArrayList<>();
        for (CacheItem item : items.values()) list.add(copy(item));
        return list;
    }

    private static CacheItem copy(CacheItem item) {
        return new CacheItem(item.uri, item.path, item.cached, item.value, item.status);
    }

    /** Takes in the other map's entries; they replace entries under the same URI. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's entries are copied under its own lock before this map's lock is taken,
        // so the two locks are never held together. Merged entries become the most recent and can
        // evict this map's oldest ones.
        List<CacheItem> otherItems = other.getItems();
        synchronized (this) {
            for (CacheItem item : otherItems) items.put(item.uri, item);
        }
    }

    /** The folder for audio in the app's cache directory. */
    public String getDirectory() {
        return new File(KORsingApplication.getContext().getCacheDir(), "audio").getPath();
    }

    /** A new file path in the directory, used by no file and no entry, named after the URI. */
    public synchronized String createTempPath(String uri) {
        // For a URI whose last segment is song.mp3, the candidates are 0_song.mp3, 1_song.mp3 and
        // so on in getDirectory(). A URI with no path segments uses the name audio. The first name
        // with no existing file and no entry using it is returned.
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null) name = "audio";
        File file;
        int n = 0;
        do {
            file = new File(getDirectory(), (n++) + "_" + name);
        } while (file.exists() || usesPath(file.getPath()));
        return file.getPath();
    }

    private boolean usesPath(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) return true;
        }
        return false;
    }
}
