/*
 * Runs queued HTTP downloads on the IntentService worker thread while cancels are recorded on the
 * main thread in a shared concurrent map keyed by URI. onStartCommand stores a cancel time, and
 * both onHandleIntent and the copy loop check it through isCancelled, so a cancel stops a request
 * whether it is waiting or running. Each stage is reported through report, which copies all the
 * request's extras into the broadcast, so receivers can match it by EXTRA_FROM_URI or
 * EXTRA_TO_PATH.
 */
package com.daldavik.KORsing;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH, one request at a time, and reports each step
 * as a local broadcast carrying the request's extras: DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR. A failed or cancelled download leaves no file.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.daldavik.KORsing.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.daldavik.KORsing.FileDownloader.broadcast.";

    /**
     * Time of the latest cancel for each URI. A request made at or before that time is cancelled,
     * whether it is still queued or already running.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /*
     * A cancel is recorded here, on the main thread, so that it acts before the queue reaches it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without EXTRA_TIMESTAMP is stamped with the current time, so it covers
            // every request for that URI made up to now.
            cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel intent is still passed on and queued; onHandleIntent drops it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // A request without a timestamp reads as 0, so any recorded cancel for its URI covers it;
        // for example a cancel at 5000 covers requests stamped 5000 or earlier but not one stamped
        // 5001.
        return cancelTime != null && request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0) <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            if (!isCancelled(intent)) {
                connection = (HttpURLConnection) new URL(
                        intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
                connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
                int code = connection.getResponseCode();
                // Any code of 300 or more is an error, so a body is only copied for a 2xx
                // response.
                if (code >= 300) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String contentType = connection.getContentType();
                ArrayList<String> unacceptable =
                        intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
                // Only the media type before any parameters is compared, in lower case:
                // "text/html; charset=utf-8" is checked as "text/html".
                if (contentType != null && unacceptable != null
                        && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                    throw new IOException("Unacceptable content type " + contentType);
                }
                broadcast(report(intent, "DOWNLOADING"));
                download(intent, connection, file);
            }
            // Checked again after the copy, so a cancel that stopped download part way deletes the
            // partial file and reports CANCELLED instead of DOWNLOADED.
            if (isCancelled(intent)) {
                file.delete();
                broadcast(report(intent, "CANCELLED"));
            } else {
                broadcast(report(intent, "DOWNLOADED"));
            }
        } catch (IOException e) {
            file.delete();
            broadcast(report(intent, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Copies the response into the file, with a PROGRESS report for each buffer, and stops early
     * once the request is cancelled.
     */
    private void download(Intent request, HttpURLConnection connection, File file) throws IOException {
        long total = Math.max(0, connection.getContentLength()); // 0 when the length is unknown
        long done = 0;
        byte[] buffer = new byte[64 * 1024];
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            int count;
            // The cancel check comes before each read, so at most one more buffer is written after
            // a cancel.
            while (!isCancelled(request) && (count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
                done += count;
                broadcast(report(request, "PROGRESS")
                        .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done)
                        .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
            }
        } finally {
            out.close();
            in.close();
        }
    }

    private static Intent report(Intent request, String type) {
        // The action is the BROADCAST prefix plus the type, for example ending in
        // broadcast.PROGRESS.
        Intent intent = new Intent(BROADCAST + type);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
