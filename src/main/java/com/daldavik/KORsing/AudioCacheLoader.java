/*
 * Handles one request at a time on the IntentService worker thread. It parses a JSON cache file
 * into a fresh map, hands the map to AudioCacheService only if the service was not destroyed
 * meanwhile, and on every handled request answers with a local broadcast whose action ends in the
 * result. onDestroy writes the stopped flag on the main thread and the worker reads it, which is
 * why the flag is volatile. AudioCacheUpdater reuses the static read when no map is registered.
 */
package com.daldavik.KORsing;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's cache file EXTRA_FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService.putCache and reports LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED when the
 * service is stopped first. Each report carries the file name and the request's merge-and-delete
 * flag.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.daldavik.KORsing.AudioCacheLoader.broadcast.";

    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = read(this, fileName);
            // This is checked after the read, so a load that outlives the service is parsed but
            // its map is dropped rather than registered.
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action is the prefix plus the result, as in BROADCAST + "LOADED". The merge flag is
        // echoed back, and it is false if the request lacked it.
        Intent report = new Intent(BROADCAST + result);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        report.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }

    /**
     * Reads a cache file written by AudioCacheSaver.write: a JSON array of entries, least recently
     * used first.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) bytes.write(buffer, 0, count);
        } finally {
            in.close();
        }
        // Entries are replayed oldest first, and each setter touches its entry in the
        // access-ordered map, so the last entry read ends up most recent and the saved order is
        // rebuilt. If the file holds more than defaultCacheSize() entries, the earliest ones are
        // evicted during the load and their files deleted, with no listener to tell.
        JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String uri = entry.getString("uri");
            map.setFilePath(uri, entry.getString("path"));
            map.setBoolean(uri, entry.getBoolean("cached"));
            map.setItemWithValue(uri, entry.getInt("value"), CacheItem.Status.valueOf(entry.getString("status")));
        }
        return map;
    }
}
