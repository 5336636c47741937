/*
 * Handles each request on the IntentService worker thread, keeping a foreground notification shown
 * while the work runs. It only saves a map already registered with AudioCacheService, and a null
 * map leaves the preset ERROR result. The broadcast action is the prefix plus the result, and it
 * carries only the file name.
 */
package com.daldavik.KORsing;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered as AudioCacheService.getCache(EXTRA_FILENAME) to the app's file of that
 * name and reports SAVED, ERROR, or CANCELLED when the service is stopped first. Started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.daldavik.KORsing.AudioCacheSaver.broadcast.";

    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        startForeground(R.id.audio_cache_notification, notification(this));
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        // stopped is set on the main thread by onDestroy, and when it is set nothing is written.
        if (stopped) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        // The notification is removed before the broadcast on every path, errors included.
        stopForeground(true);
        Intent report = new Intent(BROADCAST + result);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }

    /**
     * The notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification notification(Context context) {
        // The notification is ongoing, so it stays while startForeground holds it. Both services
        // post it under R.id.audio_cache_notification.
        return new NotificationCompat.Builder(context, AudioCacheService.CHANNEL_AC)
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    /**
     * Writes the map as a JSON array of its entries, least recently used first.
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        JSONArray entries = new JSONArray();
        // getItems copies the entries under the map's lock, so the JSON is built without holding
        // it, and iterating values does not change the access order. The keys and status names
        // match what AudioCacheLoader.read parses back.
        for (CacheItem item : map.getItems()) {
            JSONObject entry = new JSONObject();
            entry.put("uri", item.uri);
            entry.put("path", item.path);
            entry.put("cached", item.cached);
            entry.put("value", item.value);
            entry.put("status", item.status.name());
            entries.put(entry);
        }
        // MODE_PRIVATE replaces any earlier content of the file, and the whole array goes out in
        // one write.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(entries.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
