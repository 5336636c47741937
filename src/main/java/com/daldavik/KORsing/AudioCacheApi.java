/*
 * Declares what a bound client can ask of the audio cache. Entry flags, values and statuses are
 * set by file name, while downloads, lookups, paths and deletion go by source URI. The download
 * calls return a boolean, and setCurrentFile and prefetchFile take a file name and return nothing.
 */
package com.daldavik.KORsing;

import android.app.PendingIntent;

/**
 * The audio cache's API, as AudioCacheService offers it to bound clients.
 */
public interface AudioCacheApi {
    void setCacheBoolean(String fileName, boolean value);

    void setCacheItemWithValue(String fileName, int value, CacheItem.Status status);

    void setCacheIntValue(String fileName, int value);

    void setCacheItemStatus(String fileName, CacheItem.Status status);

    boolean download(String fromURI);

    boolean downloadFile(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();

    void cancelDownload(String fromURI);

    CacheItem getCacheItem(String fromURI);

    boolean isCached(String fromURI);

    boolean hasEntry(String fromURI);

    String getPath(String fromURI);

    String getFileName(String fromURI);

    boolean deleteFile(String fromURI);

    void setCurrentFile(String fileName);

    void prefetchFile(String fileName);
}
