package com.daldavik.KORsing;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Every
 * status change is written to shared preferences, so the static helpers can query the status
 * without a service instance. Results go out as intents whose action is the prefix plus
 * "broadcast." plus one of the type names above.
 */
public class Audioplayer_1592881945_b2a56b07d5_PlaylistManager extends IntentService {
    // Types of broadcasts
    private static final String PLAYLIST_SAVED = "PLAYLIST_SAVED";
    static final String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
    static final String PLAYLIST_LOADED = "PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
    private static final String ERROR = "ERROR";

    // Name of shared preferences file, used to access the current status
    // of the Playlist manager.
    private static final String PLAYLISTMANAGER_COMP = "com.daldavik.KORsing.Audioplayer_1592881945_b2a56b07d5.PlaylistManager";

    // The name of an Android shared preferences setting (storing the status of the
    // Playlist manager).
    private static final String STATUS = "STATUS";

    // The current playlist, kept in a static field so that it is available
    // in between calls to onHandleIntent() and to other components.
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     * setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    /* Define actions that can be performed */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Each action is the prefix plus a suffix, for example prefix + "action.EXPAND". Senders must
     * build the action the same way, because onHandleIntent and onStartCommand compare it with
     * equals.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Keys of the intent extras
    static final String EXTRA_KEY_FILENAME = "com.daldavik.KORsing.PlaylistManager.extra.FILENAME";
    static final String EXTRA_KEY_STATUS = "com.daldavik.KORsing.PlaylistManager.extra.STATUS";
    private static final String EXTRA_KEY_PLAYLIST_ID = "com.daldavik.KORsing.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_KEY_FILES_RES_ID = "com.daldavik.KORsing.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_KEY_TITLES_RES_ID = "com.daldavik.KORsing.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_KEY_DESCRS_RES_ID = "com.daldavik.KORsing.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_KEY_TYPES_RES_ID = "com.daldavik.KORsing.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_KEY_MAX_AGE_MILLISECS = "com.daldavik.KORsing.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = "com.daldavik.KORsing.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Flag that indicates we want to cancel the current operation
    private volatile boolean cancelled;

    // The loader that loads (and saves) the playlist
    private volatile Playlist.PlaylistFileHandler loader;

    // The expander that expands the loaded playlist
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1592881945_b2a56b07d5_PlaylistManager() {
        // The name is used for the worker thread.
        super("Audioplayer_1592881945_b2a56b07d5_PlaylistManager");
    }    /**
     * Returns Intent object to load a new Playlist, using the specified
     * playlist file, with no limit on the age of the persisted
     * playlist file.
     * @param context   The context the service belongs to.
     * @param filename  Name of persisted playlist to be loaded.
     * @return          Intent object with suitable extras.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(
                ACTION_LOAD,
                null, context, Audioplayer_1592881945_b2a56b07d5_PlaylistManager.class);

        intent.putExtra(EXTRA_KEY_FILENAME, filename);
        // 0 means no age limit. Without this extra, onHandleIntent falls back to one day, which is
        // 24*60*60*1000 = 86,400,000 ms.
        intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist using the specified file name.
     * @param filename          Name of file containing the persisted (i.e. saved)
     *                          playlist.
     * @param maxAge            If > 0, then the age of the playlist file must not
     *                          be more than this number of milliseconds.
     * @return                  The loaded playlist, or null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFileHandler();
        // Works on a local copy of the volatile field, so every step below uses the same handler.
        final Playlist.PlaylistFileHandler lo = loader;
        if (lo != null) {
            try {
                final long startTime = System.currentTimeMillis();
                lo.open(this, filename);
                // A cancelled or empty load returns null. The caller reports a cancelled one; an
                // empty file is reported as not loaded, with status ERROR_LOADING.
                if (lo.isCancelled()  || lo.isEmpty()) {
                    if (!lo.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    // The start time is taken before open, so the time spent reading does not
                    // count toward the age. Example: with maxAge 86,400,000 and a file written two
                    // hours earlier, age is 7,200,000, so the file is fresh. A timestamp in the
                    // future gives a negative age, which is stale unless maxAge <= 0.
                    final long age = startTime - lo.timestamp;
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        // The max age has not been exceeded.
                        playlist = lo.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified here, before onHandleIntent sets the current
                        // playlist and sends the loaded intent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        // Age of playlist has been exceeded.
                        // Notify that the playlist is stale.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught first. That keeps
                // a missing file reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Returns the last persisted status, or UNKNOWN when none has been stored yet. The stored
     * string must be a PlaylistStatus name, as persistStatus writes it, because valueOf rejects
     * anything else.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PLAYLISTMANAGER_COMP, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }


    public static String getActionPrefix() {
        return "com.daldavik.KORsing.Audioplayer_1592881945_b2a56b07d5.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     * @param playlist  The current playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * intent. The filename may be null in that intent. Success sets SAVED and sends the saved
     * intent.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null)
                && (filename != null)
                && (!"".equals(filename))) {
            // SAVING must be set before the handler is created, because onDestroy does not cancel
            // the loader while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFileHandler(playlist);
            final Playlist.PlaylistFileHandler l = loader;
            if (l == null) {
                return;
            }
            try {
                l.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error reporting below.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        /* Immediately persist the status change, so other components
         * can read it through readStatus(). */
        persistStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(final String playlistFilename) {
        final Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast." + PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_KEY_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(i);
    }

    private void persistStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_COMP, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value once this returns. Blocking is acceptable because this runs on the worker
                // thread.
                e.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast." + ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status, so callers must call setStatus before broadcastError.
        i.putExtra(EXTRA_KEY_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_KEY_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    /**
     * These helpers read the persisted status, which outlives the service instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Instantiate our local broadcast manager
        broadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so a save already in progress runs to
        // completion.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFileHandler.State.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * Handles the load, expand, save and cancel actions on the
     * worker thread.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Notify our status changes.
                setStatus(PlaylistStatus.LOADING);

                // Get the filename to load
                // and the max age of the playlist file.
                final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                // The one-day default applies only when the extra is absent. createLoadIntent
                // always sets it to 0.
                final long maxAge = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 24*60*60*1000L);

                if ((filename == null) || "".equals(filename)) {
                    // filename is null or empty. Notify an error happened.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // A cancel flag takes precedence over the load result, including a cancel
                    // recorded on the expander.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))  {
                        // Loading was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // Could not load playlist. Report the status
                        // to listeners.
                        final Intent i = new Intent();
                        i.setAction(getActionPrefix() + "broadcast." + PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // This status is whatever loadPlaylist left: NOT_FOUND, ERROR_LOADING
                        // (also for an empty file), or STALE.
                        i.putExtra(EXTRA_KEY_STATUS, status.name());
                        i.putExtra(EXTRA_KEY_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                    else {
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(getActionPrefix() + "broadcast." + PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set the playlist as 'current playlist' so multiple
                            // listeners can obtain the (potentially very large)
                            // playlist without having to re-broadcast it.
                            setCurrentPlaylist(playlist);
                            i.putExtra(EXTRA_KEY_FILENAME, filename);
                            i.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
                            /* Notify all listeners that a new playlist
                             * has become available. Note intentionally
                             * we do not persist this new playlist at
                             * this point. */
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expands the current playlist from an earlier load. With no current playlist, the
                // result is ERROR_EXPANDING and an error intent carrying no ids.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = getCurrentPlaylist();

                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;

                    // Callers must supply all four array resource ids. The default 0 is not a
                    // valid resource id, and getStringArray throws Resources.NotFoundException for
                    // it.
                    final int filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
                    final int descrsResId = intent.getIntExtra(EXTRA_KEY_DESCRS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_KEY_TYPES_RES_ID, 0);

                    // Get the filename to save.
                    // If it is empty, do not save.

                    final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                    // Saving needs both the flag and a filename that is not the empty string.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        // Expanding was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descrs = res.getStringArray(descrsResId);
                                final String[] types = res.getStringArray(typesResId);

                                expander.subtitle = playlist.subtitle;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.imageName = playlist.imageName;

                                expandedPlaylist = expander.addTracks(files, titles, descrs, types).build();
                            }
                        }
                    }

                    // Checked after the build, so a cancel that arrives during addTracks is
                    // reported as CANCELLED_EXPANDING even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        // Expanding was cancelled.
                        // Notify that expand has been cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent i = new Intent();
                            i.setAction(getActionPrefix() + "broadcast." + PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set the playlist as 'current playlist' so multiple
                            // listeners can obtain the (potentially very large)
                            // playlist without having to re-broadcast it.
                            setCurrentPlaylist(expandedPlaylist);
                            i.putExtra(EXTRA_KEY_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }


                        // The save runs after the expanded intent, so listeners see the expanded
                        // playlist first. savePlaylist then moves the status on to SAVING and
                        // SAVED, or to ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else { // If expandedPlaylist is null
                        // something went wrong; notify this back to listeners.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else { // If playlist is null
                    // Playlist is null, report this to listeners.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when the playlist and filename are valid.
                // Otherwise the status ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /*
     * Handles cancel requests immediately, before the intent is queued
     * for onHandleIntent().
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while a
        // long load or expand is still running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Volatile, so the worker thread sees the flag after its current step.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFileHandler.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and reaches onHandleIntent, which does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
