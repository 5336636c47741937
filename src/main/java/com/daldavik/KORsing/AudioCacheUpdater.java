/*
 * Handles only ACTION_SET_DOWNLOADED, on the IntentService worker thread under the shared
 * foreground notification. The map comes from AudioCacheService if one is registered, otherwise
 * from the file through AudioCacheLoader.read. If the file does not exist either, a new empty map
 * is used, so the first record for a cache creates its file.
 */
package com.daldavik.KORsing;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer current: SET_DOWNLOADED marks
 * EXTRA_KEY downloaded at EXTRA_PATH in the cache EXTRA_AUDIO_CACHE_FILENAME (its registered map,
 * else its file), saves that file and reports SAVED, ERROR, or CANCELLED when the service is
 * stopped first, each with the extras it was given. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.daldavik.KORsing.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.daldavik.KORsing.AudioCacheUpdater.broadcast.";

    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // This is checked after the map is obtained, so a destroyed service writes nothing.
            if (stopped) {
                result = "CANCELLED";
            } else {
                // The entry is created if missing. setItemStatus also calls the map's status
                // listener, if one is set, before the whole map is written back under the same
                // file name.
                map.setFilePath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
                map.setBoolean(key, true);
                map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, map);
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        stopForeground(true);
        Intent report = new Intent(BROADCAST + result);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers get the key, path and file name back.
        report.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }
}
