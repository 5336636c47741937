/*
 * A plain mutable record. AudioCacheMap changes path, cached, value and status in place under its
 * own lock and hands out copies, while the uri key stays final.
 */
package com.daldavik.KORsing;

/**
 * One entry of an AudioCacheMap: the URI it is kept under, the local path of its file, whether the
 * file is cached, an int value and the download status.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String uri;
    public String path;
    public boolean cached;
    public int value;
    public Status status;

    public CacheItem(String uri, String path, boolean cached, int value, Status status) {
        this.uri = uri;
        this.path = path;
        this.cached = cached;
        this.value = value;
        this.status = status;
    }

    /**
     * The item returned for a URI that has no entry.
     */
    public static CacheItem empty() {
        // Returns a new object on each call, with a blank uri and path, not cached, value 0 and
        // READY, so callers may change it freely.
        return new CacheItem("", "", false, 0, Status.READY);
    }
}
