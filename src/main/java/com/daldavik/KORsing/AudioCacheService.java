/*
 * Runs an Android service that keeps a URI-keyed audio download cache in an AudioCacheMap, one of
 * which is current under the name in currentFileName while others are held in a static registry by
 * cache-file name. Downloads are handed to the FileDownloader service by intent, and their results
 * return as local broadcasts that inner receivers turn into item status changes, autoplay
 * PendingIntent sends, ACTION_* rebroadcasts and releases of a shared foreground-notification
 * counter. Cache files are written by AudioCacheSaver and read by AudioCacheLoader, with
 * savingFileName and loadingFileName guarding one run of each. Each reported status change stamps
 * lastChangeTime, so when the last active download ends, or on destroy, the current map is saved
 * only if it changed since the last confirmed save. Downloads recorded under a cache file other
 * than the current one are forwarded to AudioCacheUpdater, whose replies arrive at
 * AudioCacheUpdaterReceiver.
 */
package com.daldavik.KORsing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as a started service, through the actions in onStartCommand, and as a bound service
 * returning this instance through ServiceBinder; the public methods below guard on cacheMap being
 * null, which is its state after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    // API
    /**
     * Set the boolean flag of a cache item.
     * @param fileName key of the cache item
     * @param value the flag to set */
    public final void setCacheBoolean(String fileName, boolean value) {
        // Each setter here is a no-op when cacheMap is null, so a call after onDestroy silently
        // does nothing instead of failing.
        if(cacheMap != null) cacheMap.setBoolean(fileName, value);
    }

    /**
     * Set an integer value and the status of a cache item.
     * @param fileName key of the cache item
     * @param value integer
     * @param status CacheItem.Status to set. */
    public final void setCacheItemWithValue(String fileName, int value, CacheItem.Status status) {
        if(cacheMap != null) cacheMap.setItemWithValue(fileName, value, status);
    }

    /**
     * Set an integer value of a cache item.
     * @param fileName key of the cache item
     * @param value integer */
    public final void setCacheIntValue(String fileName, int value) {
        if(cacheMap != null) cacheMap.setIntValue(fileName, value);
    }

    /**
     * Set the status of a cache item.
     * @param fileName key of the cache item
     * @param status CacheItem.Status to set. */
    public final void setCacheItemStatus(String fileName, CacheItem.Status status) {
        if(cacheMap != null) cacheMap.setItemStatus(fileName, status);
    }

    /**
     * Shorthand for downloadFile with overwrite and autoplay off and no autoplay intent.
     */
    public final boolean download(String fromURI) {
        return downloadFile(fromURI, false, false, null);
    }
    /**
     * Download file and store it in cache. Unless overwrite is set, a file that
     * is already in cache is not downloaded again.
     * @param overwrite bool
     * @param fromURI String
     * @param autoplay bool
     * @param autoplayIntent PendingIntent
     * @return true if the file is already cached or pending or the download has started,
     *      false otherwise.
     */
    public final boolean downloadFile(String fromURI, boolean overwrite, boolean autoplay,
            PendingIntent autoplayIntent) {
        // Returning before the notification is started keeps activeDownloadCount balanced: each
        // counted start must be matched by exactly one decrement, and a URI already in
        // pendingDownloads already holds its own count.
        if (isDownloadPending(fromURI)) {
            return true; // nothing to do; already downloading this one
        }
        // show a progress notification right away
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        // A null map or a null or empty URI is a refusal, reported as false.
        if (cacheMap == null || fromURI == null || fromURI.length() <= 0) {
            releaseForegroundNotification();
            return false;
        }
        // A hit needs both an entry and the recorded file on disk: an entry whose path no longer
        // exists falls through and is downloaded again, and overwrite skips the check entirely.
        if (!overwrite && cacheMap.hasEntry(fromURI)) {
            String path = cacheMap.getPath(fromURI);
            File file = new File(path);
            if (file.exists()) {
                cacheMap.setItemStatus(fromURI, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromURI, path);
                releaseForegroundNotification();
                return true;
            }
        }
        // Without a network nothing is queued and the item status is left as it was.
        if(!NetworkUtils.isNetworkAvailable()) {
            releaseForegroundNotification();
            return false;
        }
        // QUEUED is set before the downloader starts so that cancelDownload, which only acts on
        // QUEUED or DOWNLOADING, can already cancel this request.
        cacheMap.setItemStatus(fromURI, CacheItem.Status.QUEUED);
        // The result of mkdirs is ignored; it also succeeds in effect when the directory already
        // exists.
        File cacheDir = new File(cacheMap.getDirectory());
        cacheDir.mkdirs();
        // The temp path is stored on the item first, so the getPath call below hands that same
        // temp path to the downloader as EXTRA_TO_PATH.
        String tempPath = cacheMap.createTempPath(fromURI);
        cacheMap.setFilePath(fromURI, tempPath);
        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromURI));
        intent.putExtra(EXTRA_ACCEPT_HEADER, ACCEPT_HEADER);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);

        // The cache file current at request time travels with the download so
        // FileDownloaderReceiver can tell whether the result belongs to the current map or must be
        // routed to AudioCacheUpdater for another cache file.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoplayIntent != null) intent.putExtra(EXTRA_AUTOPLAY_INTENT,
                autoplayIntent);
        intent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
                unacceptableMimeTypes);
        startService(intent);
        // Marking the URI pending makes repeat requests return early; the DOWNLOADING broadcast
        // adds it again, which the set ignores as a duplicate.
        addPendingDownload(fromURI);
        return true;
    }

    /**
     * Returns the directory of the current cache.
     * @return directory path, or "" if there is no cache.
     */
    public final String getCacheDirectory() {
        // Returns "" instead of null when there is no map, so callers can test length.
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Cancel a queued or running download.
     * @param fromURI String the URI by which the file gets identified.
     */
    public final void cancelDownload(String fromURI) {
        // Only a request still QUEUED or DOWNLOADING is cancelled; for any other status nothing is
        // sent. The status change and counter release happen later when FileDownloader broadcasts
        // CANCELLED.
        if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(fromURI);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.daldavik.KORsing.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromURI);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns contents of the cache entry for a URI
     * @param fromURI String unique URI of the file to retrieve.
     * @return CacheItem for fromURI
     */
    public final CacheItem getCacheItem(String fromURI) {
        // Never returns null: without a map callers get CacheItem.empty().
        return cacheMap != null ? cacheMap.getItem(fromURI) : CacheItem.empty();
    }

    /**
     * This and the next three lookups fall back to false or "" when the service has no map.
     */
    public final boolean isCached(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromURI);
        }
        return false;
    }

    public final boolean hasEntry(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(fromURI);
        }
        return false;
    }

    public final String getPath(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromURI);
        }
        return "";
    }

    public final String getFileName(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.getFileName(fromURI);
        }
        return "";
    }

    /**
     * Delete the cached file for fromURI. The cache data will be set
     * to cached == false and its status will be set to READY.
     * @param fromURI String the URI by which the file gets identified.
     * @return true if fromURI is not null, not empty, and has a cache record;
     *      also implies file in cache will be deleted in background.
     */
    public final boolean deleteFile(final String fromURI) {
        // False means nothing was done: no map, no URI, or no cache record for it.
        if (cacheMap == null || fromURI == null || fromURI.length() <= 0) return false;
        if(!cacheMap.hasEntry(fromURI)) return false;
        final String path = cacheMap.getPath(fromURI);
        // A record without a path counts as success with nothing to delete, and the item is left
        // untouched.
        if(path == null || path.length() <= 0) {
            return true;
        }
        File file = new File(path);
        // A recorded file that is already gone is marked not cached and READY at once, without a
        // DELETED broadcast.
        if(!file.exists()) {
            cacheMap.setBoolean(fromURI, false);
            cacheMap.setItemStatus(fromURI, CacheItem.Status.READY);
        } else {
            // delete on background thread and receive callback if error occurs.
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onDeleteFinished(boolean success) {
                    if(success) {
                        cacheMap.setBoolean(fromURI, false);
                        cacheMap.setItemStatus(fromURI, CacheItem.Status.READY);
                        broadcastDeleted(fromURI, path);
                    } else {
                        // Failure leaves the item's flag and status unchanged and reports the path
                        // in an ERROR broadcast.
                        String msg = getString(R.string.unable_to_delete_file, path);
                        broadcastErrorMessage(fromURI, msg);
                    }
                }
            });
            deleteTask.execute(path);
        }
        // True here means the record exists and deletion was handled or started, not that the file
        // is gone yet.
        return true;
    }

    /**
     * Switch to the cache stored under fileName; the current cache gets saved first.
     * @param fileName String
     */
    public final void setCurrentFile(String fileName) {
        // fileName must not be null, as its length is read first; an empty name is ignored.
        if (fileName.length() <= 0) return;
        if(cacheMap != null) {
            boolean isAlreadyCurrent = fileName.equals(currentFileName);
            if(isAlreadyCurrent) return; // we're already there
            // With no current file yet, the working map's entries are merged into the map for
            // fileName and nothing is saved.
            boolean hasCurrentFile = currentFileName != null && currentFileName.length() > 0;
            if(!hasCurrentFile) {
                switchToFile(fileName, true);
                return;
            }
            // Otherwise the outgoing map is registered and saved under its own name before the
            // switch, and the switch does not merge, so the two caches stay separate.
            putCache(currentFileName, cacheMap);
            saveCacheFor(currentFileName);
        }
        // Reached with a null map too, which switches without saving anything.
        switchToFile(fileName, false);
    }

    /**
     * Use this method if you want to load an unloaded file in the cache without switching.
     * The loaded cache is merged with the current one and its file gets deleted.
     * @param fileName name of cache map file to prefetch (unless already present).
     */
    public final void prefetchFile(String fileName) {
        // The current file is never prefetched, since it is already the working map.
        if(fileName.length() <= 0 || fileName.equals(currentFileName)) return;
        if(fileName.length() > 0) { // just check if this cache has already been attempted
            // A cache file once flagged not found, by name in these preferences, is not requested
            // again.
            SharedPreferences appPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if(appPrefs != null && appPrefs.getBoolean(NOTFOUND_PREFIX + fileName, false))
                return; // This cache has already been attempted, and file not found, so return.
        }
        // EXTRA_MERGE_AND_DELETE tells AudioCacheLoaderReceiver to merge the loaded map with the
        // current one and delete the source file instead of switching to it.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(intent);
    }

    // constants
    public static final String PREFS_NAME = "AudioCacheService";
    /**
     * Prefix of the preference key that flags a cache file as not found; for a file "songs.cache"
     * the key is "notfound_songs.cache".
     */
    public static final String NOTFOUND_PREFIX = "notfound_";

    /** Internal message to start the cache service */
    private static final String ACTION_START        =
            "com.daldavik.KORsing.AudioCache.action.START";
    /** Internal message to set an item in the cache. */
    private static final String ACTION_SET_ITEM     =
            "com.daldavik.KORsing.AudioCache.action.SET_ITEM";
    /** Internal message to save the cache. */
    private static final String ACTION_SAVE_CACHE   =
            "com.daldavik.KORsing.AudioCache.action.SAVE_CACHE";
    /** Internal message to load cache. */
    private static final String ACTION_LOAD_CACHE   =
            "com.daldavik.KORsing.AudioCache.action.LOAD_CACHE";
    /** Internal message to download a file. */
    private static final String ACTION_DOWNLOAD   =
            "com.daldavik.KORsing.AudioCache.action.DOWNLOAD";
    /** Internal message to delete a file. */
    private static final String ACTION_DELETE     =
            "com.daldavik.KORsing.AudioCache.action.DELETE";

    /** Broadcast message sent when cache file has been loaded */
    public static final String ACTION_LOADED  =
            "com.daldavik.KORsing.AudioCache.broadcast.LOADED";
    /** Broadcast message sent when cache file has been saved */
    public static final String ACTION_SAVED  =
            "com.daldavik.KORsing.AudioCache.broadcast.SAVED";
    /** Broadcast message sent when a download has started. */
    public static final String ACTION_DOWNLOADING  =
            "com.daldavik.KORsing.AudioCache.broadcast.DOWNLOADING";
    /** Broadcast message sent when file has been downloaded. */
    public static final String ACTION_DOWNLOADED  =
            "com.daldavik.KORsing.AudioCache.broadcast.DOWNLOADED";
    /** Broadcast message sent when loading or saving a cache file has been cancelled. */
    public static final String ACTION_CANCELLED  =
            "com.daldavik.KORsing.AudioCache.broadcast.CANCELLED";
    /** Broadcast message sent if an error has occurred. */
    public static final String ACTION_ERROR =
            "com.daldavik.KORsing.AudioCache.broadcast.ERROR";
    /** Broadcast message sent when the status of a cache item changes. */
    public static final String ACTION_STATUS_CHANGE =
            "com.daldavik.KORsing.AudioCache.broadcast.STATUS_CHANGE";
    /** Broadcast message sent when file has been deleted. */
    public static final String ACTION_DELETED  =
            "com.daldavik.KORsing.AudioCache.broadcast.DELETED";
    /** Broadcast message sent when an already-downloaded file is requested. */
    public static final String ACTION_ALREADY_IN_CACHE =
            "com.daldavik.KORsing.AudioCache.broadcast.ALREADY_IN_CACHE";

    /** Extra containing name of cache file */
    public static final String EXTRA_FILENAME = "com.daldavik.KORsing.extra.FILENAME";
    /** Extra containing the local path of a file */
    public static final String EXTRA_TO_PATH = "com.daldavik.KORsing.extra.TO_PATH";
    /**
     * Carries the URI in AudioCacheUpdater intents and broadcasts, where EXTRA_FROM_URI is not
     * used.
     */
    public static final String EXTRA_KEY = "com.daldavik.KORsing.extra.KEY";
    /** Extra containing local file name */
    public static final String EXTRA_PATH = "com.daldavik.KORsing.extra.PATH";
    /** Extra containing the URI of a file. */
    public static final String EXTRA_FROM_URI = "com.daldavik.KORsing.extra.FROM_URI";
    /** Extra containing relevant cache status. */
    public static final String EXTRA_STATUS = "com.daldavik.KORsing.extra.STATUS";
    /** Extra containing the file a broadcast refers to. */
    public static final String EXTRA_FILE = "com.daldavik.KORsing.extra.FILE";
    /** Extra for autoplay flag**/
    public static final String EXTRA_AUTOPLAY = "com.daldavik.KORsing.extra.AUTOPLAY";
    /** Extra for autoplay intent**/
    public static final String EXTRA_AUTOPLAY_INTENT = "com.daldavik.KORsing.extra.AUTOPLAY_INTENT";

    /**
     * Marks a loader run started by prefetchFile; the loader receiver treats such results as
     * merges and drops their errors.
     */
    static final String EXTRA_MERGE_AND_DELETE = "com.daldavik.KORsing.extra.MERGE_AND_DELETE";

    static final String EXTRA_ERROR_MESSAGE = "com.daldavik.KORsing.extra.ERROR_MESSAGE";
    /**
     * Name of the cache file a download was requested under, used to tell current-file downloads
     * from ones for another cache.
     */
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.daldavik.KORsing.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP = "com.daldavik.KORsing.extra.TIMESTAMP";
    /**
     * Read by the DOWNLOAD action and passed on to downloadFile as the overwrite flag.
     */
    private static final String EXTRA_OVERWRITE = "com.daldavik.KORsing.extra.OVERWRITE";
    static final String EXTRA_ACCEPT_HEADER = "com.daldavik.KORsing.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.daldavik.KORsing.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Progress extras are read as longs and scaled onto the notification's progress bar.
     */
    static final String EXTRA_PROGRESS_BYTES = "com.daldavik.KORsing.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.daldavik.KORsing.extra.TOTAL_BYTES";
    /** MIME type */
    private static final String ACCEPT_HEADER = "audio/*";
    /** Notification channel of the download notification. */
    static final String CHANNEL_AC = "audio_cache";

    /**
     * Capacity argument passed to every AudioCacheMap built by this service.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    // members
    private String currentFileName = "";
    /**
     * Names of the cache files whose load or save is in flight, used to drop duplicate starts and
     * to ignore broadcasts from other runs; both are reset to "" in onCreate, onDestroy and when
     * their run ends.
     */
    private String loadingFileName, savingFileName;
    /**
     * A load waiting for the running save to end; startLoader clears it, and the saver receiver
     * starts it once SAVED, CANCELLED or ERROR arrives.
     */
    private String queuedFileName = "";
    /**
     * Dirty tracking: any status change stamps lastChangeTime and a confirmed save stamps
     * lastSaveTime with the time that save started. The cache is unsaved while the first is later.
     */
    private long lastChangeTime, lastSaveTime;
    /** Start time of the save in flight, taken as lastSaveTime when it is confirmed. */
    private long saveStartTime;
    /**
     * Used to update the foreground notification in place while progress arrives.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update edits the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download is under way; set to null instead of left empty once the last one is
     * removed, which isDownloadPending treats as "none".
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the foreground notification; at zero the current map is saved if
     * changed and the notification is removed. It is clamped back to zero if it drops below.
     */
    private int activeDownloadCount;

    private CacheStatusListener externalListener;
    /**
     * Static, so maps outlive any one service instance within the process; created lazily and
     * keyed by cache file name, and startSaver registers a map here before starting the saver with
     * only the name in its intent.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Rebroadcasts a file deletion reported by the map as DELETED, or as ERROR with the path when
     * it failed.
     */
    private AudioCacheMap.EvictionListener cacheEvictionListener
            = new AudioCacheMap.EvictionListener() {
        @Override
        public void onFileDeleted(String fileURI, String filePath, boolean success) {
            if(success) {
                broadcastDeleted(fileURI, filePath);
            } else {
                String msg = getString(R.string.unable_to_delete_file, filePath);
                    broadcastErrorMessage(fileURI, msg);
            }
        }
    };
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), cacheEvictionListener);
    /**
     * Stamps lastChangeTime on every reported status change, which makes hasUnsavedChanges true
     * until a save started after that change is confirmed, then rebroadcasts the change.
     */
    private CacheStatusListener cacheStatusListener  = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(fileName, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(fileName, status);
            }
        }
    };
    /**
     * A null map removes the name from the registry, and an empty or null name is ignored.
     */
    public static void putCache(String filename, AudioCacheMap cacheMap) {
        if(filename == null || filename.length() <= 0) return;
        if(cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if(cacheRegistry == null) return;
        if(cacheMap != null) {
            cacheRegistry.put(filename, cacheMap);
        } else {
            cacheRegistry.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or before anything has been registered.
     */
    public static AudioCacheMap getCache(String filename) {
        return filename != null && filename.length() > 0 && cacheRegistry != null ?
                cacheRegistry.get(filename) :
                null;
    }

    /**
     * The flag is persistent, so prefetchFile skips this file across restarts; apply writes it
     * asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename == null || filename.length() <= 0) return;
        SharedPreferences appPrefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if(appPrefs == null) return;

        SharedPreferences.Editor editor = appPrefs.edit();
        if (editor == null) return;

        editor.putBoolean(NOTFOUND_PREFIX+filename, true);
        editor.apply();
    }

    /**
     * Nothing starts while a save of the same file is in flight; a save of a different file
     * replaces savingFileName, so only the latest save's broadcasts are accepted. saveStartTime is
     * taken before starting so changes made during the save remain unsaved.
     */
    private void startSaver(String fileName, AudioCacheMap theCacheMap) {
        if(fileName != null && fileName.length() > 0 && theCacheMap != null
                && !fileName.equals(savingFileName)) {
            Intent save = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            putCache(fileName, theCacheMap);
            save.putExtra(EXTRA_FILENAME, fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, save);
        }
    }

    /**
     * For an unknown name, a fresh map is registered, taking in the working map's entries if asked,
     * and a load is started; the loaded data is applied when LOADED arrives. For a known name, the
     * registered map is reused, this service's listeners are reattached, and, if asked, the working
     * map is merged in.
     */
    private void switchToFile(String fileName, boolean mergeExistingCache) {
        AudioCacheMap map = getCache(fileName);
        if(map == null) { // not found
            AudioCacheMap workingMap = cacheMap;
            // The eviction listener comes through the constructor, but the status listener must be
            // attached separately or status changes would neither stamp lastChangeTime nor be
            // broadcast.
            cacheMap = new AudioCacheMap(defaultCacheSize(), cacheEvictionListener);
            cacheMap.statusListener = cacheStatusListener;
            if(mergeExistingCache && workingMap != null) cacheMap.mergeFrom(workingMap);
            putCache(fileName, cacheMap);
            // The new map is registered before the loader runs; on LOADED, switchToFile is called
            // again and, if the registered map is then a different object from cacheMap, merges
            // the working map into it.
            startLoader(fileName);
        } else {
            // Reattaching both listeners makes a map that was detached in onDestroy, or registered
            // by another instance, report to this service again.
            map.evictionListener = cacheEvictionListener;
            map.statusListener = cacheStatusListener;
            if(mergeExistingCache && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        // Set in both branches, so the name changes even while the load is still running.
        currentFileName = fileName;
    }


    /**
     * A second request for the file already loading is dropped; a matching queued request is
     * satisfied by this start and cleared.
     */
    final void startLoader(String fileName) {
        if(fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent load = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            load.putExtra(EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            startService(load);
            if(fileName.equals(queuedFileName)) queuedFileName = "";
        }
    }

    /**
     * Only the current file's map is ever saved through this path.
     */
    private void saveCacheIfNeeded() {
        if(hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * With a change at 1000 and a confirmed save started at 900, 1000 > 900 means unsaved; once a
     * save started at 1100 is confirmed, 1000 > 1100 is false. Equal times count as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under fileName, which is how setCurrentFile stores the outgoing map
     * under its old name.
     */
    private void saveCacheFor(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * All broadcasts go through LocalBroadcastManager, so they reach only receivers in this
     * process; CATEGORY_DEFAULT is added on each to match filters that require it.
     */
    private void broadcastAlreadyInCache(String fromURI, String localFile) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, localFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromURI, String localFile) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, localFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromURI, String localFile) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, localFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromURI, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, fromURI);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty EXTRA_FILE and no message, used when no URI or text applies.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * The status travels as its enum name string, so receivers must convert it back with valueOf.
     */
    private void broadcastStatusChanged(String fileName, CacheItem.Status status) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_STATUS_CHANGE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILE, fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Ongoing and alert-once, so the frequent progress updates neither make noise nor can be
     * dismissed while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_AC)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    private void startForegroundNotification(Notification notification) {
        // Each call counts one more holder; repeated calls keep one notification because the id is
        // the same.
        ++activeDownloadCount;
        // Starting a new foreground notification with the same id replaces the old one.
        startForeground(R.id.audio_download_notification, notification);
    }
    private void releaseForegroundNotification() {
        // The last release also saves a changed cache before leaving the foreground.
        --activeDownloadCount;
        if(activeDownloadCount <= 0) {
            activeDownloadCount = 0; // just for safety
            saveCacheIfNeeded();
            stopForeground(true);
        }
    }
    /**
     * The set is created on demand because the receivers drop it to null when it empties.
     */
    private void addPendingDownload(String fromURI) {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromURI);
    }
    /**
     * Null-safe both for a null set and a null URI.
     */
    final boolean isDownloadPending(String fromURI) {
        return pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI);
    }

    // lifecycle

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this same instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any broadcast or receiver registration below.
        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from API 26; this low-importance one is hidden from the lock screen with
        // no badge, lights or vibration, and its id matches the builder's CHANNEL_AC.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create an app channel for just AudioCacheService since API-26
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_AC,
                    getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer normally provides a map, but one replaced by EMPTY_MAP is rebuilt
        // here.
        if (cacheMap == null  || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), cacheEvictionListener);
        }
        // The field initializer passes only the eviction listener, so the status listener is
        // attached here.
        cacheMap.statusListener = cacheStatusListener;

        // local receivers
        if(fileDownloaderReceiver == null) {
            IntentFilter downloadFileFilter
                    = new IntentFilter("com.daldavik.KORsing.FileDownloader.broadcast.DOWNLOADED");
            downloadFileFilter.addAction("com.daldavik.KORsing.FileDownloader.broadcast.DOWNLOADING");
            downloadFileFilter.addAction("com.daldavik.KORsing.FileDownloader.broadcast.PROGRESS");
            downloadFileFilter.addAction("com.daldavik.KORsing.FileDownloader.broadcast.CANCELLED");
            downloadFileFilter.addAction("com.daldavik.KORsing.FileDownloader.broadcast.ERROR");
            downloadFileFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloadFileFilter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter broadcastItemFilter
                    = new IntentFilter("com.daldavik.KORsing.AudioCacheSaver.broadcast.SAVED");
            broadcastItemFilter.addAction("com.daldavik.KORsing.AudioCacheSaver.broadcast.CANCELLED");
            broadcastItemFilter.addAction("com.daldavik.KORsing.AudioCacheSaver.broadcast.ERROR");
            broadcastItemFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, broadcastItemFilter);
                // Clears any stale name so no save is treated as in flight.
                savingFileName = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter loadCacheFilter = new IntentFilter("com.daldavik.KORsing.AudioCacheLoader.broadcast.LOADED");
            loadCacheFilter.addAction("com.daldavik.KORsing.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadCacheFilter.addAction("com.daldavik.KORsing.AudioCacheLoader.broadcast.CANCELLED");
            loadCacheFilter.addAction("com.daldavik.KORsing.AudioCacheLoader.broadcast.ERROR");
            loadCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loadCacheFilter);
                loadingFileName = "";
            }
        }
        // Receives AudioCacheUpdater results for downloads recorded into cache files other than
        // the current one.
        if(updaterReceiver == null) {
            IntentFilter updateCacheFilter = new IntentFilter("com.daldavik.KORsing.AudioCacheUpdater.broadcast.SAVED");
            updateCacheFilter.addAction("com.daldavik.KORsing.AudioCacheUpdater.broadcast.CANCELLED");
            updateCacheFilter.addAction("com.daldavik.KORsing.AudioCacheUpdater.broadcast.ERROR");
            updateCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, updateCacheFilter);
        }
    } // onCreate

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles the START, SAVE_CACHE, LOAD_CACHE, SET_ITEM, DOWNLOAD and DELETE actions.
     */
    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action selects the work; an unknown action falls through and the service still
        // returns START_NOT_STICKY.
        String action = intent.getAction();
        switch(action) {
            case ACTION_START: {
                // nothing to do
                break;
            }
            case ACTION_SAVE_CACHE: {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing name falls back to the current file; if there is none either,
                // startSaver ignores the empty name.
                if((fileName == null || fileName.length() == 0)
                        && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                // With ONLY_IF_CHANGED true, a save starts only when hasUnsavedChanges holds;
                // without it, the file is always saved.
                boolean onlyIfChanged = intent.getBooleanExtra("com.daldavik.KORsing.extra.ONLY_IF_CHANGED", false);
                boolean hasChanges = !onlyIfChanged || hasUnsavedChanges();
                if(hasChanges) {
                    saveCacheFor(fileName);
                }
                break;
            }
            case ACTION_LOAD_CACHE: {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if((fileName == null || fileName.length() == 0)
                        && currentFileName != null && currentFileName.length() > 0) {
                    // If filename is missing, the current file will be loaded.
                    fileName = currentFileName;
                }
                // Filename refers to a FILE, not an item!
                startLoader(fileName);
                break;
            }
            // Accepted but does nothing.
            case ACTION_SET_ITEM: {
                break;
            }
            case ACTION_DOWNLOAD: {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                // Extras map one to one onto downloadFile's parameters, with false and null as
                // defaults.
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                downloadFile(fromURI, overwrite, autoplay, autoplayIntent);
                break;
            }
            case ACTION_DELETE: {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                deleteFile(fromURI);
                break;
            }
        }
        // don't restart the service after it has been killed
        return START_NOT_STICKY;
    } // onStartCommand

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast reaches this instance after it is torn
        // down.
        if(fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // try to save any unsaved changes to the cache map
        saveCacheIfNeeded();
        // Detaching the listeners stops the map, which stays in the static registry, from calling
        // into this destroyed service.
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.evictionListener = null;
        }
        // With cacheMap null the public API answers with its empty defaults.
        cacheMap = null;
        super.onDestroy();
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // "true" means "use onRebind to reconnect the same client."
        return true;
    }


    // broadcast receivers
        /*
         * Receives important milestones during background processing
         */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            // SAVED here means AudioCacheUpdater has recorded a download into a cache file other
            // than the current one. EXTRA_KEY holds the URI and EXTRA_PATH the local path.
            if ("com.daldavik.KORsing.AudioCacheUpdater.broadcast.SAVED".equals(broadcastAction)) {
                String fromURI = intent.getStringExtra(EXTRA_KEY);
                if (fromURI == null || fromURI.length() <= 0)
                    return;
                String path = intent.getStringExtra(EXTRA_PATH);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                // Autoplay is fired before the bookkeeping below; an intent cancelled by its
                // creator is ignored.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null)
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException cex) {
                            // ignored
                        }
                }
                // A pending download is removed, reported as DOWNLOADED and releases its count; at
                // zero the cache is saved if changed and the foreground notification removed.
                if (isDownloadPending(fromURI)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        // clean up if collection is empty
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(fromURI, path);
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0; // just for safety
                        saveCacheIfNeeded();
                        stopForeground(true);
                    }
                } else {
                    // If we just finished downloading a file that wasn't pending, send the message;
                    //  context can make a decision whether to display it.
                    broadcastDownloaded(fromURI, path);
                }
            } else if("com.daldavik.KORsing.AudioCacheUpdater.broadcast.CANCELLED".equals(broadcastAction)) {
                // Only a pending cancellation changes state, by releasing its count; no broadcast
                // is sent.
                String fromURI = intent.getStringExtra(EXTRA_KEY);
                if(fromURI == null || fromURI.length() <= 0) return;
                if(isDownloadPending(fromURI)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        // clean up if collection is empty
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloadCount;
                    if(activeDownloadCount <= 0) {
                        activeDownloadCount = 0; // just for safety
                        // Force the cache to be saved when we can
                        saveCacheIfNeeded();
                        stopForeground(true);
                    }
                }
            }  else if("com.daldavik.KORsing.AudioCacheUpdater.broadcast.ERROR".equals(broadcastAction)) {
                // Same release as for a cancellation; the updater's error is not rebroadcast.
                String fromURI = intent.getStringExtra(EXTRA_KEY);
                if(fromURI == null || fromURI.length() <= 0) return;
                if(isDownloadPending(fromURI)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        // clean up if collection is empty
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloadCount;
                    if(activeDownloadCount <= 0) {
                        activeDownloadCount = 0; // just for safety
                        // Force the cache to be saved when we can
                        saveCacheIfNeeded();
                        stopForeground(true);
                    }
                }
            }
        }
    }


    // AudioCacheSaverReceiver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
            @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            // A SAVED for a name other than savingFileName, such as a superseded save, is ignored.
            if("com.daldavik.KORsing.AudioCacheSaver.broadcast.SAVED".equals(broadcastAction)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only the save this instance started counts; lastSaveTime takes the time it
                // started, so a change made while it ran stays unsaved.
                if(fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    Intent saved = new Intent();
                    saved.setAction(ACTION_SAVED);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(saved);
                    // Clearing the name allows the next save of this file; a deferred load starts
                    // only now so it cannot race the save.
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if("com.daldavik.KORsing.AudioCacheSaver.broadcast.CANCELLED".equals(broadcastAction)) {
                // A cancelled save leaves lastSaveTime alone, so the cache stays unsaved and will
                // be saved again.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if("com.daldavik.KORsing.AudioCacheSaver.broadcast.ERROR".equals(broadcastAction)) {
                // Errors are reported without the file name, and lastSaveTime again stays
                // unchanged.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }





    // AudioCacheLoaderReceiver
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
                @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if("com.daldavik.KORsing.AudioCacheLoader.broadcast.LOADED".equals(broadcastAction)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if(fileName != null && fileName.length() > 0) {
                    // Prefetch result: the loaded map absorbs the current one instead of becoming
                    // current by switching.
                    if(mergeAndDelete) {
                        boolean ok = false;
                        // If the prefetched file became current meanwhile, nothing is merged and
                        // no LOADED is sent.
                        if (fileName.equals(currentFileName))
                            return;
                        // Nothing happens unless a map is registered under the prefetched name.
                        AudioCacheMap map = getCache(fileName);
                        if (map != null) {
                            map.evictionListener = cacheEvictionListener;
                            map.statusListener = cacheStatusListener;
                            // The current entries are merged into the loaded map, which then
                            // becomes current and is registered under the current name, so both
                            // caches now live in one map.
                            if (map != cacheMap && cacheMap != null)
                                map.mergeFrom(cacheMap);
                            cacheMap = map;
                            putCache(currentFileName, cacheMap);
                            // the merged cache file is no longer needed; delete it
                            File f = AudioCacheService.this.getFileStreamPath(fileName);
                            String path = f.getAbsolutePath();
                            if (f.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onDeleteFinished(boolean success) {
                                        // result ignored
                                    }
                                });
                                deleteTask.execute(path);
                            }
                            // Flagging the file as not found stops later prefetchFile calls from
                            // requesting it again, since its contents now live in the current
                            // cache.
                            markNotFound(AudioCacheService.this, fileName);
                            // After this only the current name refers to the merged map.
                            if (fileName.length() > 0 && cacheRegistry != null) {
                                cacheRegistry.remove(fileName);
                            }
                            ok = true;
                        }
                        if (ok) {
                            // Stamping a change makes the merged map count as unsaved, so the next
                            // saveCacheIfNeeded writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A normal load is applied only if its file is still current; switchToFile
                        // then merges the working map into the loaded one.
                        if(fileName.equals(currentFileName)) {
                            switchToFile(fileName, true);
                            if(fileName.equals(queuedFileName)) queuedFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if("com.daldavik.KORsing.AudioCacheLoader.broadcast.CANCELLED".equals(broadcastAction)) {
                // Cancellation counts only for the file being loaded.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if("com.daldavik.KORsing.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(broadcastAction)) {
                // A prefetched file that is missing is flagged so it is not requested again; a
                // normal load of a missing file reports a generic error.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if("com.daldavik.KORsing.AudioCacheLoader.broadcast.ERROR".equals(broadcastAction)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from prefetch loads are dropped and not flagged, so a later prefetch may
                // retry.
                if(!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }




    // FileDownloaderReceiver
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();

            // Downloads started without a cache file name are treated as not belonging to the
            // current file.
            String taskFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrentFile = taskFilename != null ?
                    taskFilename.equals(currentFileName) : false;

            if("com.daldavik.KORsing.FileDownloader.broadcast.DOWNLOADING".equals(broadcastAction)) {
                // filename is unique key for a cache item
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromURI == null || fromURI.length() <= 0) return;
                // For another cache file, the broadcast is handled only when the current map also
                // has the URI cached.
                if(!isCurrentFile && !cacheMap.isCached(fromURI)) return;

                String tempFileName = intent.getStringExtra(EXTRA_TO_PATH);
                // Marking the URI pending here also covers downloads that reached the downloader
                // without downloadFile.
                cacheMap.setItemStatus(fromURI, CacheItem.Status.DOWNLOADING);
                addPendingDownload(fromURI);
                Intent downloading = new Intent();
                downloading.setAction(ACTION_DOWNLOADING);
                downloading.addCategory(Intent.CATEGORY_DEFAULT);
                downloading.putExtra(EXTRA_FROM_URI, fromURI);
                downloading.putExtra(EXTRA_TO_PATH, tempFileName);
                localBroadcastManager.sendBroadcast(downloading);
            }

            // A separate if, not else-if; the action strings differ, so at most one of the two
            // blocks runs.
            if("com.daldavik.KORsing.FileDownloader.broadcast.DOWNLOADED".equals(broadcastAction)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromURI == null || fromURI.length() <= 0) return;
                if(isCurrentFile || cacheMap.isCached(fromURI)) {
                    String localPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The cached flag is set before the status so listeners notified of DOWNLOADED
                    // see the item as cached.
                    cacheMap.setBoolean(fromURI, true);
                    cacheMap.setItemStatus(fromURI, CacheItem.Status.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null)
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                                // ignored
                            }
                    }

                    // Taken before removal; a current-file download counts as pending even if it
                    // was never added to the set, so it always releases one count.
                    boolean isPending = isCurrentFile || isDownloadPending(fromURI);
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        // clean up if collection is empty
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // DOWNLOADED is broadcast even when the URI was not pending.
                    broadcastDownloaded(fromURI, localPath);
                    if(isPending) {
                        --activeDownloadCount;
                        if(activeDownloadCount <= 0) {
                            activeDownloadCount = 0; // just for safety
                            // Force the cache to be saved when we can
                            saveCacheIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
                // For another cache file, all the downloader's extras are forwarded to
                // AudioCacheUpdater with EXTRA_KEY and EXTRA_PATH added, so the download is
                // recorded there; its reply reaches AudioCacheUpdaterReceiver.
                if(!isCurrentFile) {
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    if(taskFilename != null && taskFilename.length() > 0
                            && fromURI != null && fromURI.length() > 0
                            && filePath != null && filePath.length() > 0) {
                        Intent updater = new Intent("com.daldavik.KORsing.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) updater.putExtras(intent.getExtras());
                        // Extras will be the same except...
                        updater.putExtra(EXTRA_AUDIO_CACHE_FILENAME, taskFilename);
                        updater.putExtra(EXTRA_KEY, fromURI);
                        updater.putExtra(EXTRA_PATH, filePath);
                        ContextCompat.startForegroundService(
                                AudioCacheService.this, updater);
                    }
                }
            } else if("com.daldavik.KORsing.FileDownloader.broadcast.PROGRESS".equals(broadcastAction)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromURI == null || fromURI.length() <= 0) return;
                if(isCurrentFile || cacheMap.isCached(fromURI)) {
                    // Progress is shown only for URIs belonging to the current cache; 0 is used
                    // for any missing extra.
                    long done = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Only the file name is shown: "/files/cache/abc.tmp" gives "abc.tmp", a path
                    // with backslashes only is cut after the last one, and a path with no
                    // separator is shown whole.
                    String trimmedPath = "";
                    if(toPath != null) {
                        trimmedPath = toPath;
                        int slashPos = toPath.lastIndexOf('/');
                        if (slashPos < 0) {
                            slashPos = toPath.lastIndexOf('\\');
                        }
                        if (slashPos >= 0) {
                            trimmedPath = toPath.substring(slashPos + 1);
                        }
                    }
                    // Progress is total and done as ints: 5,000,000 total and 1,250,000 done show
                    // a quarter-filled bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(trimmedPath)
                            .setProgress((int) total, (int) done, false)
                            .build();
                    // Same id as the foreground notification, so it is updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if("com.daldavik.KORsing.FileDownloader.broadcast.CANCELLED".equals(broadcastAction)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromURI != null && fromURI.length() > 0
                        && (isCurrentFile || cacheMap.isCached(fromURI))) {
                    // The status becomes CANCELLED before the counter is released, so the save at
                    // zero includes it.
                    cacheMap.setItemStatus(fromURI, CacheItem.Status.CANCELLED);
                    boolean isPending = isCurrentFile || isDownloadPending(fromURI);
                    if(isPending) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            // clean up if collection is empty
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloadCount;
                        if(activeDownloadCount <= 0) {
                            activeDownloadCount = 0; // just for safety
                            // Force the cache to be saved when we can
                            saveCacheIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }  else if("com.daldavik.KORsing.FileDownloader.broadcast.ERROR".equals(broadcastAction)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromURI != null && fromURI.length() > 0
                        && (isCurrentFile || cacheMap.isCached(fromURI))) {
                    // ERROR is set first, then the downloader's message is passed on if it has
                    // one, otherwise a generic error is sent.
                    cacheMap.setItemStatus(fromURI, CacheItem.Status.ERROR);

                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if(message != null && message.length() > 0) {
                        broadcastErrorMessage(fromURI, message);
                    } else
                        broadcastError();

                    // Released as for a cancellation: the URI leaves the pending set and the last
                    // holder saves a changed cache and leaves the foreground.
                    boolean isPending = isCurrentFile || isDownloadPending(fromURI);
                    if(isPending) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            // clean up if collection is empty
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloadCount;
                        if(activeDownloadCount <= 0) {
                            activeDownloadCount = 0; // just for safety
                            // Force the cache to be saved when we can
                            saveCacheIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
