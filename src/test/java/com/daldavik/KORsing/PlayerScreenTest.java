/*
 * Robolectric tests drive the player screen through AppStart.startPlayer, which returns the track
 * grid, and check three things: the playlist is written on first start and read back on the next,
 * the ColumnGridLayoutManager span count grows with view width, and tapping a tile opens a tag
 * editor whose fields come from the file's tags. playerWith saves a playlist and clears the
 * current one, so the start must load from the file. openEditor and idleUntil pump the main looper
 * while the track info is read on another thread. stopPlayers runs after every test.
 */
package com.daldavik.KORsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopPlayers() {
        // Runs after each test, so players started by one test are stopped before the next begins.
        AppStart.stopPlayers();
    }

    private static List<String> titles(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        // Reads titles in child order and casts every child to TextView, so a grid holding any
        // other view type throws ClassCastException.
        for (int i = 0; i < grid.getChildCount(); i++) titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        return titles;
    }

    /** Idles the main looper until the condition holds, while work runs on another thread. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Gives a 10 second deadline. The condition is checked before any idling, so one that
        // already holds returns at once, and each miss sleeps 10 ms so the other thread can
        // progress before posted main-thread work is run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void firstStartShowsTheAppPlaylistAndSecondStartLoadsIt() throws Exception {
        List<String> arrayTitles = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
        // First start: with no saved file the grid shows the titles from the resource array, and
        // the playlist file now exists.
        assertEquals(arrayTitles, titles(AppStart.startPlayer()));
        assertTrue(app.getFileStreamPath(Audioplayer_1592881945_b2a56b07d5.PLAYLIST_FILENAME).exists());

        // Clearing the in-memory playlist makes the second start read the file, which the status
        // then reports as FRESH.
        Audioplayer_1592881945_b2a56b07d5_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(arrayTitles, titles(AppStart.startPlayer()));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1592881945_b2a56b07d5_PlaylistManager.readStatus(app));
    }

    /**
     * Each call adds another RecyclerView, starting at 2 spans and sized widthPx by 100, to the
     * activity's content. It idles so layout runs, then returns the span count the manager settled
     * on.
     */
    private static int columnsAt(Activity activity, int widthPx) {
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(layoutManager);
        activity.addContentView(view, new ViewGroup.LayoutParams(widthPx, 100));
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    public void gridColumnsFollowTheViewWidth() throws Exception {
        Activity activity = (Activity) AppStart.startPlayer().getContext();
        int referenceWidth = ScreenUtils.getReferenceWidthPx(activity);
        // At the reference width the grid keeps 2 columns; at double that width it must choose
        // more than 2.
        assertEquals(2, columnsAt(activity, referenceWidth));
        int wide = columnsAt(activity, 2 * referenceWidth);
        assertTrue(wide > 2);

        // Detached and attached again, the grid keeps its column count.
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The last child of the content view is the one added by the wide columnsAt call.
        RecyclerView view = (RecyclerView) content.getChildAt(content.getChildCount() - 1);
        content.removeView(view);
        content.addView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(wide, ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount());
    }

    private File copyOf(String resource) throws Exception {
        // Copies a classpath resource into the app's files dir under the same name; Files.copy
        // without REPLACE_EXISTING throws if that file already exists.
        File file = new File(app.getFilesDir(), resource);
        try (InputStream in = getClass().getResourceAsStream("/" + resource)) {
            Files.copy(in, file.toPath());
        }
        return file;
    }

    /** Saves a playlist of the given files and starts the player screen, which loads it. */
    private RecyclerView playerWith(String... paths) throws Exception {
        // Every track gets the type "audio", and the paths also serve as titles and descriptions.
        String[] types = new String[paths.length];
        Arrays.fill(types, "audio");
        Playlist playlist = new Playlist.PlaylistExpander("test", "Test").addTracks(paths, paths, paths, types).build();
        new Playlist.PlaylistFileHandler(playlist).save(app, Audioplayer_1592881945_b2a56b07d5.PLAYLIST_FILENAME);
        // Without this the start could reuse the playlist still held in memory instead of loading
        // the saved file.
        Audioplayer_1592881945_b2a56b07d5_PlaylistManager.setCurrentPlaylist(null);
        return AppStart.startPlayer();
    }

    private static AlertDialog openEditor(RecyclerView grid, int track) throws Exception {
        grid.getChildAt(track).performClick();
        // The editor appears only once the track info has been read, so the wait is for a showing
        // dialog that already has the title field.
        idleUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.track_title) != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String field(Dialog editor, int id) {
        return ((EditText) editor.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedTrackOpensTheEditorFromItsTagsAndSaveWritesThem() throws Exception {
        File tagged = copyOf("tagged.wav");
        AlertDialog editor = openEditor(playerWith(tagged.getPath()), 0);
        assertEquals("Morning Choir", field(editor, R.id.track_title));
        assertEquals("Village Singers", field(editor, R.id.track_artist));
        assertEquals("Live at the Hall", field(editor, R.id.track_album));
        // An untagged comment field shows as an empty string.
        assertEquals("", field(editor, R.id.track_comment));

        ((EditText) editor.findViewById(R.id.track_title)).setText("Evening Choir");
        ((EditText) editor.findViewById(R.id.track_comment)).setText("recorded twice");
        // The positive button writes the edits to the file, so reading it back shows the new title
        // and comment while the artist stays unchanged.
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Tag tag = AudioFileIO.read(tagged).getTag();
        assertEquals("Evening Choir", tag.getFirst(FieldKey.TITLE));
        assertEquals("Village Singers", tag.getFirst(FieldKey.ARTIST));
        assertEquals("recorded twice", tag.getFirst(FieldKey.COMMENT));
    }

    @Test
    public void formatWithoutTagsOpensABlankEditorAndMissingFileShowsAToast() throws Exception {
        File missing = new File(app.getFilesDir(), "gone.mp3");
        // The MIDI copy stands for a format without tags, and the second path is never created.
        RecyclerView grid = playerWith(copyOf("tone.mid").getPath(), missing.getPath());
        AlertDialog editor = openEditor(grid, 0);
        assertEquals("", field(editor, R.id.track_title));
        assertEquals("", field(editor, R.id.track_album));
        // The negative button closes the editor before the second tile is tapped.
        editor.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        grid.getChildAt(1).performClick();
        String failure = app.getString(R.string.unable_to_get_track_info);
        // A missing file opens no editor and instead shows the unable_to_get_track_info toast; the
        // wait ends when that is the latest toast.
        idleUntil(() -> failure.equals(ShadowToast.getTextOfLatestToast()));
    }
}
