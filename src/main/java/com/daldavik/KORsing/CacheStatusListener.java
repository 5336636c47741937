/*
 * Callback through which a cache map reports each item's new status.
 */
package com.daldavik.KORsing;

/**
 * Told of each status change of an item in an AudioCacheMap.
 */
public interface CacheStatusListener {
    void onStatusChanged(String fileName, CacheItem.Status status);
}
