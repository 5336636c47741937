/*
 * Tests AudioCacheService end to end against a local HTTP server: downloads, errors, cancels,
 * deletes, eviction and the saving and loading of cache files. Each test binds to one service
 * instance, records its local broadcasts, and runs the services it starts with
 * AppStart.runStartedServices, so the FileDownloader and saver work synchronously. Checks are made
 * on the returned entries, the files on disk and the latest broadcast of each action.
 */
package com.daldavik.KORsing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * 200 KiB, more than the downloader's 64 KiB buffer, so the copy takes several reads and
     * several PROGRESS reports.
     */
    private static final byte[] SONG = new byte[200 * 1024];
    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;
    private HttpServer server;
    private ServiceController<AudioCacheService> service;
    private AudioCacheService cache;

    static {
        // Fills the bytes with a pattern that repeats every 256 values, so a misplaced chunk would
        // fail the byte comparison.
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;
    }

    private static HttpHandler answer(final int code, final String contentType, final byte[] body) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", contentType);
                // A fixed length makes the server send Content-Length, which the downloader
                // reports as EXTRA_TOTAL_BYTES.
                exchange.sendResponseHeaders(code, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        };
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port; uri reads the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", answer(200, "audio/mpeg", SONG));
        server.createContext("/page.mp3", answer(200, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/gone.mp3", answer(404, "audio/mpeg", new byte[0]));
        server.start();

        service = Robolectric.buildService(AudioCacheService.class).create();
        // onBind hands back the service itself, so cache and service.get() are the same object.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.get().onBind(new Intent());
        cache = binder.getService();
        // Collects every broadcast of these actions, including the downloader's raw PROGRESS one,
        // for lastBroadcast to search.
        broadcasts = PlaylistManagerTest.recordBroadcasts(app, AudioCacheService.ACTION_LOADED,
                AudioCacheService.ACTION_SAVED, AudioCacheService.ACTION_DOWNLOADING, AudioCacheService.ACTION_DOWNLOADED,
                AudioCacheService.ACTION_CANCELLED, AudioCacheService.ACTION_ERROR, AudioCacheService.ACTION_STATUS_CHANGE,
                AudioCacheService.ACTION_DELETED, AudioCacheService.ACTION_ALREADY_IN_CACHE,
                "com.daldavik.KORsing.FileDownloader.broadcast.PROGRESS");
    }

    @After
    public void tearDown() {
        // Unregisters its receivers from the process-wide LocalBroadcastManager.
        service.destroy();
        server.stop(0);
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : broadcasts) {
            // Later matches replace earlier ones, so the most recent broadcast of the action wins;
            // null if none was sent.
            if (intent.getAction().equals(action)) last = intent;
        }
        return last;
    }

    @Test
    public void downloadIsCachedWithProgressAndAutoplay() throws Exception {
        String song = uri("/song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        cache.onStartCommand(new Intent("com.daldavik.KORsing.AudioCache.action.DOWNLOAD")
                .putExtra(AudioCacheService.EXTRA_FROM_URI, song)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay), 0, 1);
        // The entry is QUEUED as soon as the request is taken, before any download runs.
        assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem(song).status);
        AppStart.runStartedServices();

        CacheItem item = cache.getCacheItem(song);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(cache.isCached(song));
        assertTrue(item.path.startsWith(cache.getCacheDirectory()));
        assertEquals(new File(item.path).getName(), cache.getFileName(song));
        // The cached file must match the served body byte for byte.
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getPath(song)).toPath()));
        assertEquals(song, lastBroadcast(AudioCacheService.ACTION_DOWNLOADING).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(item.path, lastBroadcast(AudioCacheService.ACTION_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The autoplay PendingIntent has been fired, as the first broadcast the app sent.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        Intent progress = lastBroadcast("com.daldavik.KORsing.FileDownloader.broadcast.PROGRESS");
        // The last PROGRESS report has both counts at 204800, since the whole body arrived and its
        // length was known.
        assertEquals(SONG.length, progress.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(SONG.length, progress.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0));

        // A second request for a cached URI returns true but starts no service, announcing
        // ALREADY_IN_CACHE once the main looper runs.
        assertTrue(cache.download(song));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(song, lastBroadcast(AudioCacheService.ACTION_ALREADY_IN_CACHE)
                .getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void unacceptableTypeAndHttpErrorEndInErrorWithNoFile() throws Exception {
        // page.mp3 answers 200 with an HTML type, checked as "text/html"; gone.mp3 answers 404,
        // which the downloader turns into an IOException.
        for (String path : new String[]{"/page.mp3", "/gone.mp3"}) {
            String page = uri(path);
            cache.download(page);
            AppStart.runStartedServices();
            assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(page).status);
            assertFalse(cache.isCached(page));
            // The downloader deletes the target on error, so no file is left under the computed
            // path.
            assertFalse(new File(cache.getPath(page)).exists());
            assertTrue(lastBroadcast(AudioCacheService.ACTION_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).length() > 0);
        }
    }

    @Test
    public void noNetworkNoDownload() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network NetworkUtils reports none, so download refuses before creating an
        // entry or starting a service.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(uri("/song.mp3")));
        assertFalse(cache.hasEntry(uri("/song.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        String song = uri("/song.mp3");
        cache.download(song);
        cache.cancelDownload(song);
        // The cache starts the downloader twice, with the download first and the cancel second.
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        // The cancel reaches the downloader on the main thread while the download waits in its queue.
        IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, download).create();
        // Because the cancel's time is stored before handleIntent, the download's first
        // isCancelled check already succeeds and no connection is made.
        downloader.get().onStartCommand(cancel, 0, 2);
        downloader.handleIntent();
        // Idles the main looper so the downloader's CANCELLED report reaches the cache.
        AppStart.runStartedServices();

        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(song).status);
        assertFalse(new File(cache.getPath(song)).exists());
    }

    @Test
    public void setsEntriesWithStatusBroadcasts() {
        String song = uri("/song.mp3");
        // Creates the entry with value 7; the status change is broadcast only after the main
        // looper runs.
        cache.setCacheItemWithValue(song, 7, CacheItem.Status.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();
        Intent change = lastBroadcast(AudioCacheService.ACTION_STATUS_CHANGE);
        assertEquals("QUEUED", change.getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertEquals(song, change.getStringExtra(AudioCacheService.EXTRA_FILE));

        // Each setter updates the one existing entry rather than adding another.
        cache.setCacheIntValue(song, 9);
        cache.setCacheBoolean(song, true);
        cache.setCacheItemStatus(song, CacheItem.Status.READY);
        CacheItem item = cache.getCacheItem(song);
        assertEquals(9, item.value);
        assertTrue(item.cached);
        assertEquals(CacheItem.Status.READY, item.status);
        assertTrue(cache.hasEntry(song));
        assertFalse(cache.hasEntry(uri("/other.mp3")));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String song = uri("/song.mp3");
        cache.download(song);
        AppStart.runStartedServices();
        String path = cache.getPath(song);

        // Deleting a local file needs no network.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(cache.deleteFile(song));
        // The file is deleted in the background, so the test idles until DELETED has been
        // recorded.
        PlayerScreenTest.idleUntil(() -> lastBroadcast(AudioCacheService.ACTION_DELETED) != null);
        assertEquals(path, lastBroadcast(AudioCacheService.ACTION_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(song));
        // Deleting keeps the entry, now not cached and back at READY.
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(song).status);
        // A URI with no entry returns false.
        assertFalse(cache.deleteFile(uri("/never.mp3")));
    }

    /**
     * Sets an entry in the cache file saved, switches to next, which saves it, and forgets the map
     * of saved, as a new process would, so that it is read from its file again.
     */
    private void leaveFileWithEntry(String saved, String next, String song, int value) throws Exception {
        cache.setCurrentFile(saved);
        cache.setCacheItemWithValue(song, value, CacheItem.Status.READY);
        cache.setCurrentFile(next);
        // Switching away from saved starts the saver, which runs here, so the file is on disk
        // before its map is forgotten.
        AppStart.runStartedServices();
        AudioCacheService.putCache(saved, null);
    }

    @Test
    public void switchingFilesSavesTheOldAndLoadsTheNew() throws Exception {
        String song = uri("/song.mp3");
        leaveFileWithEntry("switch_a", "switch_b", song, 3);
        assertEquals("switch_a", lastBroadcast(AudioCacheService.ACTION_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // The entry lives only in switch_a, so the new current file lacks it.
        assertFalse(cache.hasEntry(song));

        cache.setCurrentFile("switch_a");
        // Switching back reads switch_a from disk, since its map was forgotten, and the saved
        // value 3 returns.
        AppStart.runStartedServices();
        assertEquals("switch_a", lastBroadcast(AudioCacheService.ACTION_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(3, cache.getCacheItem(song).value);
    }

    @Test
    public void entriesSetBeforeTheFirstFileAreKeptWhenItLoads() throws Exception {
        String early = uri("/early.mp3"), saved = uri("/saved.mp3");
        AudioCacheMap onDisk = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        onDisk.setItemWithValue(saved, 2, CacheItem.Status.READY);
        // Written straight to disk, so the service knows it only from the file.
        AudioCacheSaver.write(app, "first_file", onDisk);
        // Set before any current file is chosen; the load must merge the file into this map rather
        // than replace it.
        cache.setCacheItemWithValue(early, 10, CacheItem.Status.READY);

        cache.setCurrentFile("first_file");
        AppStart.runStartedServices();
        assertEquals("first_file", lastBroadcast(AudioCacheService.ACTION_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(10, cache.getCacheItem(early).value);
        assertEquals(2, cache.getCacheItem(saved).value);
    }

    @Test
    public void saveCacheActionSavesOnlyWhenChanged() throws Exception {
        Intent save = new Intent("com.daldavik.KORsing.AudioCache.action.SAVE_CACHE")
                .putExtra(AudioCacheService.EXTRA_FILENAME, "saved_cache")
                .putExtra("com.daldavik.KORsing.extra.ONLY_IF_CHANGED", true);
        cache.setCacheItemStatus(uri("/song.mp3"), CacheItem.Status.READY);
        // The entry just set counts as a change, so this save starts the saver.
        cache.onStartCommand(save, 0, 1);
        Intent saving = shadowOf(app).getNextStartedService();
        // Calling onHandleIntent directly writes the file while SAVED stays queued on the main
        // looper until it idles.
        Robolectric.buildIntentService(AudioCacheSaver.class, saving).create().get().onHandleIntent(saving);
        assertTrue(app.getFileStreamPath("saved_cache").exists());
        // A change made after the file was written, later than the save's start, and before SAVED
        // arrives stays unsaved.
        Thread.sleep(2);
        cache.setCacheItemStatus(uri("/late.mp3"), CacheItem.Status.READY);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("saved_cache", lastBroadcast(AudioCacheService.ACTION_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // The late change is still unsaved, so a second save is started; peek leaves it for
        // runStartedServices to run.
        cache.onStartCommand(save, 0, 2);
        assertNotNull(shadowOf(app).peekNextStartedService());
        AppStart.runStartedServices();

        // Nothing changed since the last save, so the third request starts no service.
        cache.onStartCommand(save, 0, 3);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void prefetchMergesAnotherFileAndDeletesIt() throws Exception {
        String song = uri("/song.mp3");
        leaveFileWithEntry("prefetched", "current", song, 5);
        assertFalse(cache.hasEntry(song));

        // Merges prefetched into the current map, bringing in value 5, and then deletes the
        // prefetched file in the background.
        cache.prefetchFile("prefetched");
        AppStart.runStartedServices();
        assertEquals(5, cache.getCacheItem(song).value);
        PlayerScreenTest.idleUntil(() -> !app.getFileStreamPath("prefetched").exists());
        // With the file gone, prefetching it again starts nothing.
        cache.prefetchFile("prefetched");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAFileNoLongerCurrentLandsInThatFile() throws Exception {
        String song = uri("/song.mp3");
        cache.setCurrentFile("earlier");
        // The download is requested while earlier is current.
        cache.download(song);
        cache.setCurrentFile("later");
        AppStart.runStartedServices();
        // The download finished after the switch, so later's map never marks the URI as cached,
        // though DOWNLOADED was broadcast.
        assertFalse(cache.isCached(song));
        assertEquals(song, lastBroadcast(AudioCacheService.ACTION_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));

        AudioCacheService.putCache("earlier", null);
        // Reloading earlier from disk shows the download was recorded in the file current when it
        // was requested.
        cache.setCurrentFile("earlier");
        AppStart.runStartedServices();
        assertTrue(cache.isCached(song));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(song).status);
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getPath(song)).toPath()));
    }

    @Test
    public void leastRecentlyUsedEntryIsEvictedWithItsFile() throws Exception {
        String song = uri("/song.mp3");
        cache.download(song);
        AppStart.runStartedServices();
        String path = cache.getPath(song);
        // With capacity n, the song plus n other entries make n+1, one too many, so the least
        // recently used entry, the song, is dropped.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            cache.setCacheItemStatus(uri("/other" + i + ".mp3"), CacheItem.Status.READY);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cache.hasEntry(song));
        // Eviction also deletes the cached file and broadcasts DELETED with the evicted URI.
        assertFalse(new File(path).exists());
        assertEquals(song, lastBroadcast(AudioCacheService.ACTION_DELETED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // other0, the oldest of the new entries, survives the eviction.
        assertTrue(cache.hasEntry(uri("/other0.mp3")));
    }
}
