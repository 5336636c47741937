/*
 * Drives a RecyclerView grid from playlist broadcasts and a tag editor from background lookups.
 * onCreate registers for the manager's LOADED, EXPANDED and NOT_LOADED broadcasts, then asks it to
 * load PLAYLIST_FILENAME. A NOT_FOUND answer triggers expandOwnPlaylist, and a loaded or expanded
 * answer refills the grid. A tap starts a TrackInfoFetcher whose listener runs handleTrackInfo on
 * the lookup's thread, which then posts one of the nested openers. The activity's track fields are
 * the state shared by those callbacks, onCreateDialog and saveTrackTags.
 */
package com.daldavik.KORsing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the current playlist's tracks in a grid. It has the playlist manager load the
 * saved playlist; on the first start it builds the app's own playlist from its resources and has
 * the manager expand and save it. A tapped track opens the track editor (dialog 2) once its file
 * has been looked at behind a progress dialog (dialog 3).
 */
public class Audioplayer_1592881945_b2a56b07d5 extends Activity {
    static final String PLAYLIST_FILENAME = "playlist.json";
    private static final int COLUMNS = 2;

    // The track editor's values, set by the lookup callbacks.
    String trackInfoMessage;
    /**
     * trackPath is the file saveTrackTags writes to. Title, artist, album and comment fill the
     * editor's EditTexts and are overwritten from them on save.
     */
    String trackPath;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackComment;
    String trackType;
    boolean trackDialogShown;

    private TrackInfoFetcher trackInfoFetcher;
    // The editor's view while dialog 2 exists
    private View trackEditor;
    private RecyclerView trackGrid;
    /**
     * This is the adapter's backing list. showPlaylist replaces its content and notifies the
     * adapter, and the list itself is never reassigned.
     */
    private final List<AudioItem> tracks = new ArrayList<>();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only the three manager actions, so anything other than NOT_LOADED
            // is LOADED or EXPANDED and shows the manager's current playlist. NOT_LOADED with any
            // status other than NOT_FOUND leaves the grid as it is.
            if (intent.getAction().endsWith(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.PLAYLIST_NOT_LOADED)) {
                String status = intent.getStringExtra(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.EXTRA_KEY_STATUS);
                if (PlaylistStatus.NOT_FOUND.name().equals(status)) expandOwnPlaylist();
            } else {
                showPlaylist(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackGrid = new RecyclerView(this);
        trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
        trackGrid.setAdapter(new TrackAdapter());
        setContentView(trackGrid);

        String broadcast = Audioplayer_1592881945_b2a56b07d5_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcast + Audioplayer_1592881945_b2a56b07d5_PlaylistManager.PLAYLIST_LOADED);
        filter.addAction(broadcast + Audioplayer_1592881945_b2a56b07d5_PlaylistManager.PLAYLIST_EXPANDED);
        filter.addAction(broadcast + Audioplayer_1592881945_b2a56b07d5_PlaylistManager.PLAYLIST_NOT_LOADED);
        // Local broadcasts match only if the filter lists every category of the intent, and the
        // senders add CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The load starts only after the receiver is registered, so even a quick reply is heard.
        startService(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Unregistering keeps playlist broadcasts away from a destroyed activity, and any running
        // lookup is cancelled as well.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        stopTrackInfoLookup();
        super.onDestroy();
    }

    /**
     * Makes the app's own playlist current and has the manager expand it with the tracks of the
     * app's arrays, then save it.
     */
    private void expandOwnPlaylist() {
        Audioplayer_1592881945_b2a56b07d5_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
                getString(R.string.playlist_id), getString(R.string.playlist_title)).build());
        // The intent is addressed explicitly to the manager class, with its action built from the
        // manager's own prefix. The four arrays travel by resource id, and saving is requested
        // under PLAYLIST_FILENAME, the name onCreate loads.
        Intent expand = new Intent(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1592881945_b2a56b07d5_PlaylistManager.class);
        expand.putExtra(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.EXTRA_KEY_FILES_RES_ID, R.array.playlist_files);
        expand.putExtra(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.EXTRA_KEY_TITLES_RES_ID, R.array.playlist_titles);
        expand.putExtra(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.EXTRA_KEY_DESCRS_RES_ID, R.array.playlist_descriptions);
        expand.putExtra(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.EXTRA_KEY_TYPES_RES_ID, R.array.playlist_types);
        expand.putExtra(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.EXTRA_KEY_FILENAME, PLAYLIST_FILENAME);
        expand.putExtra(Audioplayer_1592881945_b2a56b07d5_PlaylistManager.EXTRA_KEY_SAVE_AFTER_EXPANDING, true);
        startService(expand);
    }

    private void showPlaylist(Playlist playlist) {
        tracks.clear();
        // A null playlist empties the grid.
        if (playlist != null) tracks.addAll(playlist.tracks);
        trackGrid.getAdapter().notifyDataSetChanged();
    }

    /**
     * Looks at the track's file behind a progress dialog; the callbacks then open the editor.
     */
    private void lookUpTrack(AudioItem item) {
        // The earlier lookup is cancelled first, so trackInfoFetcher always refers to the newest
        // one and at most one is kept.
        stopTrackInfoLookup();
        // showDialog(3) builds or reuses the indeterminate progress dialog from onCreateDialog.
        showDialog(3);
        trackInfoFetcher = new TrackInfoFetcher(item, new TrackInfoListener(this, item));
        trackInfoFetcher.start();
    }

    /**
     * Does nothing when no lookup is held. Clearing the field lets later calls skip the cancel.
     */
    void stopTrackInfoLookup() {
        if (trackInfoFetcher != null) {
            trackInfoFetcher.cancel();
            trackInfoFetcher = null;
        }
    }

    /**
     * Runs on the lookup's thread: no info shows the failure, a format with tags has them read and
     * opens the editor filled, any other format opens it blank; each on the main thread.
     */
    static void handleTrackInfo(final Audioplayer_1592881945_b2a56b07d5 activity, final AudioItem item,
                                final TrackInfo trackInfo) {
        if (trackInfo == null) {
            // With no info, no editor opens, and LookupFailureToast closes the progress dialog
            // instead.
            activity.runOnUiThread(new LookupFailureToast(activity));
        } else if (trackInfo.hasTags()) {
            // The tags are read here on the lookup's thread, and only the listener call is posted
            // to the main thread.
            final TrackTags tags = trackInfo.readTags();
            final TrackTagsListener listener = new FilledEditorOpener(activity, item);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onTagsRead(tags);
                }
            });
        } else {
            activity.runOnUiThread(new BlankEditorOpener(activity, item));
        }
    }

    /**
     * Puts the track values into the editor, if it exists.
     */
    void updateTrackFields() {
        // Does nothing while no editor exists. onCreateDialog calls it again after inflating, so
        // values set earlier still reach a new editor.
        if (trackEditor != null) {
            ((EditText) trackEditor.findViewById(R.id.track_title)).setText(trackTitle);
            ((EditText) trackEditor.findViewById(R.id.track_artist)).setText(trackArtist);
            ((EditText) trackEditor.findViewById(R.id.track_album)).setText(trackAlbum);
            ((EditText) trackEditor.findViewById(R.id.track_comment)).setText(trackComment);
        }
    }

    /**
     * Drops the editor, so that the next showDialog(2) builds it afresh from the track values.
     */
    void resetTrackEditor() {
        // Activity keeps a created dialog by id and reuses it on showDialog, so removing it makes
        // onCreateDialog run again.
        removeDialog(2);
        trackEditor = null;
    }

    /**
     * Writes the editor's values as tags to the file at trackPath.
     */
    private void saveTrackTags() {
        // The fields are copied back before the write, so the activity's values match the editor
        // even if the write fails.
        trackTitle = ((EditText) trackEditor.findViewById(R.id.track_title)).getText().toString();
        trackArtist = ((EditText) trackEditor.findViewById(R.id.track_artist)).getText().toString();
        trackAlbum = ((EditText) trackEditor.findViewById(R.id.track_album)).getText().toString();
        trackComment = ((EditText) trackEditor.findViewById(R.id.track_comment)).getText().toString();
        try {
            AudioFile audioFile = AudioFileIO.read(new File(trackPath));
            // A file without a tag gets a default tag for its format before the fields are set,
            // and commit writes the file.
            Tag tag = audioFile.getTagOrCreateAndSetDefault();
            tag.setField(FieldKey.TITLE, trackTitle);
            tag.setField(FieldKey.ARTIST, trackArtist);
            tag.setField(FieldKey.ALBUM, trackAlbum);
            tag.setField(FieldKey.COMMENT, trackComment);
            audioFile.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            // Cancelling the progress dialog, for example with the back key, cancels the running
            // lookup.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    stopTrackInfoLookup();
                }
            });
            return progress;
        }
        if (id == 2) {
            // The editor is inflated afresh each time the dialog is built. Keeping it in
            // trackEditor lets updateTrackFields and saveTrackTags find its views.
            trackEditor = getLayoutInflater().inflate(R.layout.track_editor, null);
            updateTrackFields();
            return new AlertDialog.Builder(this)
                    .setView(trackEditor)
                    .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveTrackTags();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
        // Other ids go to Activity, which returns null.
        return super.onCreateDialog(id);
    }

    /**
     * One text item per track, showing its title; a tap looks the track up.
     */
    private class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // This converts 16 dp to pixels, so at density 2.0 each side gets 32 px.
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The listener is set on every bind, so a recycled view opens the item it now shows
            // rather than its previous one.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lookUpTrack(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * Keeps the lookup's failure message and hands its result to handleTrackInfo.
     */
    static final class TrackInfoListener
        implements TrackInfoFetcher.Listener
    {
        final Audioplayer_1592881945_b2a56b07d5 activity;
        final AudioItem item;

        TrackInfoListener(Audioplayer_1592881945_b2a56b07d5 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // A null trackInfo leads to the failure toast.
            handleTrackInfo(activity, item, trackInfo);
        }

        @Override
        public final void onStatus(String message, int code)
        {
            // Only codes -3 and -1 store the message. All other status codes are ignored.
            if ((code == -3) || (code == -1)) {
                activity.trackInfoMessage = message;
            }
        }
    }

    /**
     * Opens the track editor filled from the tags that were read.
     */
    static final class FilledEditorOpener
        implements TrackTagsListener
    {
        final Audioplayer_1592881945_b2a56b07d5 activity;
        final AudioItem item;

        FilledEditorOpener(Audioplayer_1592881945_b2a56b07d5 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTagsRead(TrackTags tags)
        {
            // Closes dialog 3 and stops the lookup before the editor opens, so only one dialog is showing.
            activity.removeDialog(3);
            activity.stopTrackInfoLookup();
            // The path comes from the playlist item, not from the tags, so saving goes to the file
            // that was looked up.
            activity.trackPath = item.path;
            // With no tags, title, artist and album are blanked. The comment is blanked in both cases.
            if (tags != null)
            {
                activity.trackTitle = tags.title;
                activity.trackArtist = tags.artist;
                activity.trackAlbum = tags.album;
            }
            else
            {
                activity.trackTitle = "";
                activity.trackArtist = "";
                activity.trackAlbum = "";
            }
            activity.trackComment = "";
            activity.trackType = item.type;
            activity.updateTrackFields();
            activity.trackDialogShown = true;
            // Dropping the editor before showDialog(2) forces a new one, so the values just set
            // appear instead of a reused dialog's old text.
            activity.resetTrackEditor();
            activity.showDialog(2);
        }
    }

    /**
     * Opens the track editor blank, for a file whose format has no tags.
     */
    static final class BlankEditorOpener
        implements Runnable
    {
        final Audioplayer_1592881945_b2a56b07d5 activity;
        final AudioItem item;

        BlankEditorOpener(Audioplayer_1592881945_b2a56b07d5 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Opens the same editor as the tag-read path, but with every text field blank and only path
            // and type taken from the item.
            activity.removeDialog(3);
            activity.stopTrackInfoLookup();
            // The old editor is dropped before the values change, so showDialog(2) below builds a
            // new one from them.
            activity.resetTrackEditor();
            activity.trackPath = item.path;
            activity.trackTitle = "";
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackComment = "";
            activity.trackType = item.type;
            activity.updateTrackFields();
            activity.trackDialogShown = true;
            activity.showDialog(2);
        }
    }

    /**
     * Ends a failed lookup with a toast.
     */
    static final class LookupFailureToast
        implements Runnable
    {
        final Audioplayer_1592881945_b2a56b07d5 activity;

        LookupFailureToast(Audioplayer_1592881945_b2a56b07d5 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            // Closes dialog 3 and shows the failure.
            activity.removeDialog(3);
            // Only the progress dialog is closed here. The fetcher stays in trackInfoFetcher until
            // the next lookup or onDestroy cancels it.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
