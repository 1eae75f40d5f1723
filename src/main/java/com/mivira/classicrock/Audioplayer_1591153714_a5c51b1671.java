/*
 * Shows the playlist's tracks in a grid and drives two flows from taps. onCreate registers for the
 * playlist manager's broadcasts, binds AudioCacheService and starts the playlist load; the
 * receiver then either asks the manager to expand the resource arrays or copies the manager's
 * playlist into the adapter. A tap asks the bound cache for the file, and the track-load callback
 * passes loaded data to setForcedTrack, which starts AudioService. A long press reads the cached
 * file's tags on a pool thread, posts the result to the main thread and shows dialog 2.
 */
package com.mivira.classicrock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Lists the playlist's tracks. A tap downloads the track into the audio cache and plays it; a
 * long press shows the track's info. The 2c5f0e75fc screen runs this same flow with its own
 * playlist manager, info fields and callbacks, through the methods it overrides.
 */
public class Audioplayer_1591153714_a5c51b1671 extends Activity {
    /**
     * The playlist file name that both screens pass to their managers.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    /**
     * Prefix for the extra names of the expand request built in playlistReceiver.
     */
    private static final String EXTRA = "com.mivira.classicrock.PlaylistManager.extra.";

    // Written by the track-info callbacks; updateTrackInfo turns them into dialog 2's text.
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription;
    /**
     * Set when dialog 2 is opened with fresh info.
     */
    boolean showingTrackInfo;
    /**
     * Starts empty, so dialog 2 shows no text until some info has been read.
     */
    String trackInfoText = "";
    // The URL of a track whose download failed or was refused (TrackLoadCallback).
    String failedItemId;

    /**
     * Null until the binding connects and again after a disconnect; loadTrack and readTrackInfo
     * check it.
     */
    private AudioCacheService cacheService;
    /**
     * The adapter reads only this copy, which is refreshed on each LOADED or EXPANDED broadcast.
     */
    private Playlist playlist;
    private TextView statusLine;
    private ProgressDialog progressDialog;
    /**
     * The latest tag read, kept so onDestroy can cancel it; the info callback clears it once it
     * has shown the result.
     */
    private Future<?> pendingRequest;
    /**
     * The pool thread posts its results here so the callbacks run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // getLocalClassName names the running class, so each screen class gets its own cache
            // file.
            cacheService.switchToFile(getLocalClassName() + "_cache.json");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
            new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(
                    getLayoutInflater().inflate(R.layout.track_item, parent, false)) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // playlist is non-null here, because getItemCount returns 0 until it is set.
            final AudioItem item = playlist.tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(view -> loadTrack(item));
            holder.itemView.setOnLongClickListener(view -> {
                readTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            // Zero until the first playlist broadcast arrives.
            return playlist == null ? 0 : playlist.tracks.size();
        }
    };

    // Shows the tracks once loaded or expanded; with no usable file, expands the arrays into it.
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matching on the suffix works for whichever prefix actionPrefix() returns.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                // A blank playlist with the resource id and name is handed to the manager before
                // the expand request is sent.
                setPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name)));
                // The load intent already names the manager and the file.
                startService(loadIntent().setAction(actionPrefix() + "action.EXPAND")
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else {
                // On LOADED or EXPANDED, the manager's current playlist becomes the adapter's
                // data.
                playlist = getPlaylist();
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_screen);
        statusLine = (TextView) findViewById(R.id.status_line);
        RecyclerView trackList = (RecyclerView) findViewById(R.id.track_list);
        // Three columns on tablets and two otherwise.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, ScreenUtils.isTablet(this) ? 3 : 2));
        trackList.setAdapter(adapter);

        // The actions come from actionPrefix(), so the 2c5f0e75fc subclass listens to its own
        // manager.
        IntentFilter filter = new IntentFilter(actionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so the manager's reply cannot arrive
        // unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Binding completes later; until then cacheService is null and taps are refused.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(loadIntent());
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        if (pendingRequest != null) {
            // cancel(true) interrupts the tag read if it is still running.
            pendingRequest.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * From here to updateTrackInfo, each method is a hook the 2c5f0e75fc subclass overrides, so
     * the flow calls these rather than a manager or callback class directly.
     */
    Intent loadIntent() {
        return Audioplayer_1591153714_a5c51b1671_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILE);
    }

    String actionPrefix() {
        return Audioplayer_1591153714_a5c51b1671_PlaylistManager.getActionPrefix();
    }

    void setPlaylist(Playlist base) {
        Audioplayer_1591153714_a5c51b1671_PlaylistManager.setLoadedPlaylist(base);
    }

    Playlist getPlaylist() {
        return Audioplayer_1591153714_a5c51b1671_PlaylistManager.getLoadedPlaylist();
    }

    ProgressListener.Listener newTrackLoadCallback(AudioItem item) {
        return new TrackLoadCallback(this, item);
    }

    TrackInfoListener newTrackInfoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    Runnable newUncachedInfoTask(AudioItem item) {
        return new ShowTrackInfoTask(this, item);
    }

    Runnable newInfoErrorTask() {
        return new TrackInfoErrorTask(this);
    }

    String statusText() {
        // Empty until a track-load callback records a failure; the message is formatted with the
        // track's URL.
        return failedItemId == null ? "" : getString(R.string.download_failed, failedItemId);
    }

    void updateTrackInfo() {
        trackInfoText = infoText(R.array.track_info_labels,
                infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }

    // One "label: value" line per field that has a value.
    final String infoText(int labelsId, String... fields) {
        String[] labels = getResources().getStringArray(labelsId);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null && fields[i].length() > 0) {
                text.append(labels[i]).append(": ").append(fields[i]).append('\n');
            }
        }
        return text.toString().trim();
    }

    // Has the cache download the track; the callback hears how it went and plays it.
    private void loadTrack(AudioItem item) {
        // The listener is keyed by the track URL. After each report it refreshes the status line
        // from statusText().
        ProgressListener listener = new ProgressListener(item.path, newTrackLoadCallback(item)) {
            @Override
            void report(String message, int code) {
                super.report(message, code);
                statusLine.setText(statusText());
            }
        };
        listener.start(this);
        // An unbound service or a refused download stops the listener at once with code -3 and the
        // refused message.
        if (cacheService == null || !cacheService.downloadFile(item.path)) {
            listener.stop(this, getString(R.string.download_refused, item.title), -3);
        }
    }

    void setForcedTrack(AudioItem item, TrackData trackData) {
        // Plays the downloaded file; the item's URL lets AudioService find the track's place in
        // the playlist.
        startService(AudioService.playIntent(this, item, trackData.path));
    }

    // Shows dialog 3 while the tags of the cached file are read in the background.
    private void readTrackInfo(AudioItem item) {
        // The progress dialog appears before any work is queued.
        showDialog(3);
        // Worked out on the main thread. It is null when the service is not bound or the file is
        // not cached.
        final String path = cacheService != null && cacheService.isFileCached(item.path)
                ? cacheService.getFilePath(item.path) : null;
        // The callbacks are made up front, so the pool thread only posts them.
        final TrackInfoListener callback = newTrackInfoCallback(item);
        final Runnable uncached = newUncachedInfoTask(item);
        final Runnable failed = newInfoErrorTask();
        FutureTask<Void> request = new FutureTask<>(() -> {
            if (path == null) {
                // With no cached file there are no tags to read, so the uncached task runs
                // instead.
                handler.post(uncached);
                return;
            }
            try {
                final TrackDetails details = readDetails(path);
                handler.post(() -> callback.onTrackInfoLoaded(details));
            } catch (IOException | RuntimeException e) {
                handler.post(failed);
            }
        }, null);
        // Only the newest request is kept; an earlier one still running is not cancelled.
        pendingRequest = request;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(request);
    }

    private static TrackDetails readDetails(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // Only artist, album and year are read; the title comes from the playlist item.
            return new TrackDetails(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            // Frees the retriever's native resources even when reading fails.
            retriever.release();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes "", which infoText then skips.
        return value == null ? "" : value;
    }

    void stopProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    void clearPendingRequest() {
        pendingRequest = null;
    }

    // Dialog 3: reading the track's info; dialog 2: the info.
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the reading-progress dialog, and any other id gets the info alert.
        if (id == 3) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.reading_track_info));
            return progressDialog;
        }
        // The empty message gives the alert a message view for onPrepareDialog to fill.
        return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage("")
                .setPositiveButton(android.R.string.ok, null).create();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog(2), so the reused dialog always shows the latest trackInfoText.
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(trackInfoText);
        }
    }

    /**
     * Fills the player's info fields, closes dialog 3 and opens dialog 2. The fields are set before
     * updateTrackInfo and showDialog so the dialog shows this item.
     */
    final class TrackInfoCallback implements TrackInfoListener {
        final Audioplayer_1591153714_a5c51b1671 audioplayer;
        final AudioItem item;

        TrackInfoCallback (final Audioplayer_1591153714_a5c51b1671 audioplayer, final AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(TrackDetails trackDetails) {
            // removeDialog drops the stored dialog 3, so the next long press creates a fresh one,
            // and stopProgress then dismisses it and clears the reference.
            audioplayer.removeDialog(3);
            audioplayer.stopProgress();

            audioplayer.infoTitle = item.title;
            // Without details, the fields are blanked so values from an earlier track do not show.
            if (trackDetails != null) {
                audioplayer.infoArtist = trackDetails.artist;
                audioplayer.infoAlbum = trackDetails.album;
                audioplayer.infoYear = trackDetails.year;
            } else {
                audioplayer.infoArtist = "";
                audioplayer.infoAlbum = "";
                audioplayer.infoYear = "";
            }
            // This screen never fills the comment field.
            audioplayer.infoComment = "";
            audioplayer.infoDescription = item.description;

            audioplayer.updateTrackInfo();
            audioplayer.showingTrackInfo = true;
            // The finished request is forgotten, so onDestroy does not cancel it.
            audioplayer.clearPendingRequest();
            audioplayer.showDialog(2);
        }
    }

    /**
     * Forwards loaded track data to the player and records the item id for progress values -3 and -1;
     * any other value, negative or not, is ignored.
     */
    final class TrackLoadCallback implements ProgressListener.Listener{
        final Audioplayer_1591153714_a5c51b1671 audioplayer;
        final AudioItem item;

        TrackLoadCallback(final Audioplayer_1591153714_a5c51b1671 audioplayer, final AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public final void onTrackLoaded(TrackData trackData) {
            audioplayer.setForcedTrack(item, trackData);
        }

        @Override
        public final void onProgress(String itemId, int pct) {
            // -3 is the code loadTrack uses when a download is refused.
            if (pct == -3 || pct == -1) {
                audioplayer.failedItemId = itemId;
            }
		}
	}
}
