/*
 * Robolectric tests for the playlist manager service. Each test builds intents for the LOAD, SAVE,
 * EXPAND and CANCEL actions from getActionPrefix, starts them, and then checks readStatus, the
 * last local broadcast and the static current playlist. Before each test, listen clears the
 * current playlist and records the manager's five broadcast actions, so lastBroadcast reflects
 * only that test's work. savePlaylist writes a two-track fixture that the load and cancel tests
 * read back. FILE is resolved in the app's private files dir through getFileStreamPath.
 */
package com.daldavik.KORsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "test_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in delivery order; lastBroadcast reads its final entry.
     */
    private List<Intent> broadcasts;

    /** Records the local broadcasts of these actions. */
    static List<Intent> recordBroadcasts(Context context, String... actions) {
        // The same list is captured by the receiver and returned, so the caller sees broadcasts as
        // they arrive; the receiver is never unregistered.
        final List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // A filter matches only if it holds every category the intent carries, so adding
        // CATEGORY_DEFAULT lets intents with that category through as well as intents with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return broadcasts;
    }

    @Before
    public void listen() {
        Audioplayer_1592881945_b2a56b07d5_PlaylistManager.setCurrentPlaylist(null);
        // Broadcast actions are the prefix plus "broadcast." plus a name, such as PLAYLIST_LOADED.
        String broadcast = Audioplayer_1592881945_b2a56b07d5_PlaylistManager.getActionPrefix() + "broadcast.";
        broadcasts = recordBroadcasts(app, broadcast + "PLAYLIST_SAVED", broadcast + "PLAYLIST_EXPANDED",
                broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED", broadcast + "ERROR");
    }

    private void run(Intent intent) throws Exception {
        // Starting the service only queues the intent; the test relies on
        // AppStart.runStartedServices to handle it before the assertions run.
        app.startService(intent);
        AppStart.runStartedServices();
    }

    private Intent action(String name) {
        // Builds the action as the prefix plus "action." plus the name, and sets the manager class
        // explicitly as the target component.
        return new Intent(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.getActionPrefix() + "action." + name,
                null, app, Audioplayer_1592881945_b2a56b07d5_PlaylistManager.class);
    }

    private String lastBroadcast() {
        // Throws IndexOutOfBoundsException if nothing was broadcast. Otherwise it keeps the text
        // after the last dot, so the prefix plus "broadcast.PLAYLIST_NOT_LOADED" yields
        // "PLAYLIST_NOT_LOADED".
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private PlaylistStatus status() {
        return Audioplayer_1592881945_b2a56b07d5_PlaylistManager.readStatus(app);
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.tracks) titles.add(item.title);
        return titles;
    }

    private void savePlaylist() throws Exception {
        // Fixture with id p1 and an author; addTracks takes the paths, titles, descriptions and
        // types in that order.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Choir");
        expander.author = "Village Singers";
        Playlist playlist = expander.addTracks(new String[]{"/music/one.mp3", "/music/two.mp3"},
                new String[]{"One", "Two"}, new String[]{"first", "second"},
                new String[]{"audio/mpeg", "audio/mpeg"}).build();
        new Playlist.PlaylistFileHandler(playlist).save(app, FILE);
    }

    @Test
    public void savedPlaylistLoadsFreshAsCurrent() throws Exception {
        savePlaylist();
        run(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.createLoadIntent(app, FILE));

        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        Playlist current = Audioplayer_1592881945_b2a56b07d5_PlaylistManager.getCurrentPlaylist();
        assertEquals("p1", current.id);
        assertEquals("Village Singers", current.author);
        assertEquals(Arrays.asList("One", "Two"), titles(current));
        // Tracks keep their saved order and paths, so index 1 is the second path.
        assertEquals("/music/two.mp3", current.tracks.get(1).path);
    }

    @Test
    public void staleMissingAndEmptyFilesAreNotLoaded() throws Exception {
        savePlaylist();
        File file = app.getFileStreamPath(FILE);
        // Dates the file two days back: 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms. The L suffix
        // keeps the product in long arithmetic.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L));
        // Without a max age the manager allows one day.
        run(action("LOAD").putExtra(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.EXTRA_KEY_FILENAME, FILE));
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertNull(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.getCurrentPlaylist());

        // A name with no file behind it gives NOT_FOUND rather than STALE.
        run(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.createLoadIntent(app, "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());

        // Recreates the file with zero length; loading it broadcasts an ERROR_LOADING status extra
        // and leaves neither busy flag set.
        assertTrue(file.delete() && file.createNewFile());
        run(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals("ERROR_LOADING", broadcasts.get(broadcasts.size() - 1)
                .getStringExtra(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.EXTRA_KEY_STATUS));
        assertFalse(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.isSavingOrExpanding(app));
    }

    @Test
    public void expandsWithTheAppArraysAndSavesThem() throws Exception {
        // Preset a current playlist with id "own" and no tracks, so the expansion must fill this
        // playlist from the four resource arrays.
        Audioplayer_1592881945_b2a56b07d5_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("own", "Own").build());
        run(action("EXPAND")
                .putExtra(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.EXTRA_KEY_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.EXTRA_KEY_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.EXTRA_KEY_DESCRS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.EXTRA_KEY_TYPES_RES_ID, R.array.playlist_types)
                .putExtra(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.EXTRA_KEY_FILENAME, FILE)
                .putExtra(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.EXTRA_KEY_SAVE_AFTER_EXPANDING, true));

        List<String> arrayTitles = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
        assertEquals(arrayTitles, titles(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.getCurrentPlaylist()));
        // After expansion the manager and AudioService hold the same instance, not a copy.
        assertSame(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("PLAYLIST_SAVED", lastBroadcast());

        // Reloading from the file still yields id "own" with the array titles, which shows the
        // save wrote the expanded playlist.
        Audioplayer_1592881945_b2a56b07d5_PlaylistManager.setCurrentPlaylist(null);
        run(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.createLoadIntent(app, FILE));
        Playlist loaded = Audioplayer_1592881945_b2a56b07d5_PlaylistManager.getCurrentPlaylist();
        assertEquals("own", loaded.id);
        assertEquals(arrayTitles, titles(loaded));
    }

    @Test
    public void savesTheCurrentPlaylistAndFailsWithoutOne() throws Exception {
        // listen cleared the current playlist, so saving has nothing to write: the status is
        // ERROR_SAVING, an ERROR is broadcast and no file appears.
        run(action("SAVE").putExtra(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.EXTRA_KEY_FILENAME, FILE));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals("ERROR", lastBroadcast());
        assertFalse(app.getFileStreamPath(FILE).exists());

        Audioplayer_1592881945_b2a56b07d5_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("p2", "Two").build());
        run(action("SAVE").putExtra(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.EXTRA_KEY_FILENAME, FILE));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelMarksTheLoadAndTheExpansionCancelled() throws Exception {
        savePlaylist();
        // The cancel reaches the service on the main thread while the load waits in its queue.
        IntentServiceController<Audioplayer_1592881945_b2a56b07d5_PlaylistManager> manager = Robolectric.buildIntentService(
                Audioplayer_1592881945_b2a56b07d5_PlaylistManager.class,
                Audioplayer_1592881945_b2a56b07d5_PlaylistManager.createLoadIntent(app, FILE)).create();
        manager.get().onStartCommand(action("CANCEL"), 0, 1);
        // Only now is the queued load handled, and it must see the cancel and set
        // CANCELLED_LOADING without making a current playlist.
        manager.handleIntent();
        AppStart.runStartedServices();

        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("ERROR", lastBroadcast());
        assertNull(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.getCurrentPlaylist());

        Audioplayer_1592881945_b2a56b07d5_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("own", "Own").build());
        // Calling onHandleIntent directly with a bare EXPAND shows the cancel also marks the
        // expansion, leaving the preset playlist with no tracks.
        manager.get().onHandleIntent(action("EXPAND"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertTrue(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.getCurrentPlaylist().tracks.isEmpty());
    }
}
