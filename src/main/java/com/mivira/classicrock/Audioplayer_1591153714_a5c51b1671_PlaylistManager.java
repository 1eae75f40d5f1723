package com.mivira.classicrock;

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
 * An {@link IntentService} subclass for handling asynchronous playlist loading, expanding and
 * saving tasks on a background thread. Load requests are built with the buildLoadIntent()
 * method.
 */
public class Audioplayer_1591153714_a5c51b1671_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives this service instance. Successful load and expand broadcasts and
     * setLoadedPlaylist replace it; EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand and read on the onHandleIntent worker thread, hence
     * volatile. It is never reset, so once CANCEL arrives every later LOAD or EXPAND handled by
     * this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1591153714_a5c51b1671_PlaylistManager() {
        super("Audioplayer_1591153714_a5c51b1671_PlaylistManager");
    }

    static Intent buildLoadIntent(Context context, String pathToJSONFile) {
        Intent intent = new Intent(
                getActionPrefix() + "action.LOAD",
                null,
                context,
                Audioplayer_1591153714_a5c51b1671_PlaylistManager.class
        );
        intent.putExtra("com.mivira.classicrock.PlaylistManager.extra.FILENAME", pathToJSONFile);
        // 0 turns off the age check in loadPlaylist, so the file is used however old it is.
        // Without this extra, onHandleIntent defaults to 86400000 ms (24 hours).
        intent.putExtra("com.mivira.classicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null for a stale, missing, empty, cancelled or unreadable file. Each case but the
     * cancelled one sets a status; that one stays LOADING. A non-null result has already been
     * handed to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore == null) {
            return playlist;
        }

        try {
            // current time, to compare with the playlist's modification time
            long currentTimeMillisecs = System.currentTimeMillis();

            // see if the playlist file is available and non-empty.
            playlistStore.open(this, filename);
            if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                long modificationTimeMillisecs = playlistStore.timestamp;
                long ageMillisecs = currentTimeMillisecs - modificationTimeMillisecs;

                // A negative age means the file's modification time is ahead of the clock, and it
                // counts as stale. Example: maxAge 86400000 and a file modified 90000000 ms ago
                // gives age 90000000 > 86400000, so STALE and a null result.
                if ((maxAgeMillisecs > 0) && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {

                    // The playlist is too old
                    setStatus(PlaylistStatus.STALE);

                } else {

                    // otherwise create the new Playlist from it
                    playlist = playlistStore.readPlaylist(this);

                    // set the status to FRESH and hand the playlist to the AudioService
                    setStatus(PlaylistStatus.FRESH);
                    // This runs before the caller checks for cancellation, so a playlist loaded
                    // here reaches AudioService even if the request then reports
                    // CANCELLED_LOADING.
                    AudioService.onPlaylistLoaded(playlist);

                }
            } else if (playlistStore.isFailed()) {
                // the file is empty
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {

            // maybe the playlist file doesn't exist or is inaccessible
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Static access to the status
     *
     * @param aWrapper a ContextWrapper assigning visibility to the SharedPreferences
     * @return the PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper aWrapper) {
        // A missing key gives UNKNOWN. The stored string must be a PlaylistStatus constant name or
        // valueOf throws IllegalArgumentException; saveStatus only ever writes name().
        PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
        // Same file and key as saveStatus. The status lives in SharedPreferences so the static
        // checks can query it without a reference to the service.
        SharedPreferences sp = aWrapper.getSharedPreferences(
                "com.mivira.classicrock.Audioplayer_1591153714_a5c51b1671.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if ((sp != null) && (sp.contains("STATUS"))) {
            String status = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            loadStatus = PlaylistStatus.valueOf(status);
        }
        return loadStatus;
    }

    public static String getActionPrefix() {
        return "com.mivira.classicrock.Audioplayer_1591153714_a5c51b1671.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist aPlaylist) {
        Audioplayer_1591153714_a5c51b1671_PlaylistManager.loadedPlaylist = aPlaylist;
    }

    private void savePlaylist(Playlist p, String filename) {
        // A null playlist or a null or empty filename reports ERROR_SAVING; with a null filename
        // the error broadcast carries no FILENAME extra.
        if ((p == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistStore(p);
        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivira.classicrock.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the in-memory copy, used for broadcast extras, in step with the persisted copy.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus("STATUS", s);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(
                "com.mivira.classicrock.Audioplayer_1591153714_a5c51b1671.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a readStatus after setStatus returns sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status, so setStatus must be called before this.
     */
    private void sendErrorBroadcast(String filename, String playlistID) {

        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.mivira.classicrock.PlaylistManager.extra.STATUS",
                status.name()
        );
        if (filename != null) {
            intent.putExtra("com.mivira.classicrock.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            intent.putExtra("com.mivira.classicrock.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }

        broadcastManager.sendBroadcast(intent);

    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Static status check
     *
     * @param aWrapper a ContextWrapper to make the SharedPreferences visible
     * @return true if the playlist expansion is running; false otherwise
     */
    static boolean isExpanding(ContextWrapper aWrapper) {
        return readStatus(aWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Static status check
     *
     * @param aWrapper a ContextWrapper to make the SharedPreferences visible
     * @return true if loading or expansion is happening; false otherwise
     */
    static boolean isLoading(ContextWrapper aWrapper) {
        PlaylistStatus status = readStatus(aWrapper);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Static status check
     *
     * @param aWrapper a ContextWrapper to make the SharedPreferences visible
     * @return true if the playlist is being saved to disk or expanded; false otherwise
     */
    static boolean isSaving(ContextWrapper aWrapper) {
        PlaylistStatus status = readStatus(aWrapper);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only other reads and writes are marked cancelled.
        if ((status != PlaylistStatus.SAVING) &&
                (playlistStore != null) &&
                (playlistStore.isReading() || playlistStore.isWriting())
        ) {
            playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        if (playlistExpander != null && (
                playlistExpander.isPending() || playlistExpander.isRunning()
        ) ) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // Status becomes LOADING before the filename is checked, so isLoading reports true for
            // the whole request.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {

                // read the playlist filename and maximum age for using it as extras
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.mivira.classicrock.PlaylistManager.extra.FILENAME");

                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.mivira.classicrock.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L
                );

                // can't work without a filename
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // try to load the playlist from disk
                Playlist p = loadPlaylist(filename, maxAgeMillisecs);

                // did the PlaylistManager.LOAD intent get cancelled before loadPlaylist finished?
                if (cancelled ||
                        ((playlistStore != null) && playlistStore.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled())
                ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // no cancellation happened. Broadcast the load result to the broadcastManager
                // if the playlist could be loaded. Otherwise broadcast a "not loaded" message.
                // loadPlaylist() sets the status.
                if (p != null) {
                    sendLoadedBroadcast(filename, p);
                } else {
                    // Reached for stale, missing, unreadable or empty files. The STATUS extra
                    // tells them apart.
                    sendNotLoadedBroadcast(filename);
                }

                return;
            }

            if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // expand the loaded playlist with the tracks listed in string-array resources

                setStatus(PlaylistStatus.EXPANDING);
                // Read once; the rest of the expansion works on this reference.
                final Playlist playlist = loadedPlaylist;

                // can't expand without a loaded playlist
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                final String playlistID = playlist.id;

                // The four resource extras default to 0, which is not a valid resource id and
                // makes getStringArray throw Resources.NotFoundException, so callers must pass all
                // four.
                final int filesResourceId = intent.getIntExtra(
                        "com.mivira.classicrock.PlaylistManager.extra.FILES_RES_ID",
                        0
                );

                final int titlesResourceId = intent.getIntExtra(
                        "com.mivira.classicrock.PlaylistManager.extra.TITLES_RES_ID",
                        0
                );

                final int descriptionsResourceId = intent.getIntExtra(
                        "com.mivira.classicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0
                );

                final int trackTypesResourceId = intent.getIntExtra(
                        "com.mivira.classicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0
                );

                final String filename = intent.getStringExtra(
                        "com.mivira.classicrock.PlaylistManager.extra.FILENAME");

                // Only the empty string is excluded here. A null filename with
                // SAVE_AFTER_EXPANDING true still reaches savePlaylist, which reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(
                                "com.mivira.classicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false
                        );

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    // PlaylistManager.CANCEL has occurred. Don't start expanding the playlist.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.name);
                        if (playlistExpander != null) {
                            String[] filenames = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                            // copy the playlist's properties, then build the expanded playlist
                            playlistExpander.description = playlist.description;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.author = playlist.author;
                            playlistExpander.tags = playlist.tags;
                            expandedPlaylist = playlistExpander
                                    .expand(filenames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // was the expansion cancelled before playlistExpander finished?
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistID);
                    return;
                }

                // the expandedPlaylist is null if the expansion failed
                if (expandedPlaylist != null) {
                    // Set before broadcasting so receivers that read the status see EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // This also makes the expanded playlist the loadedPlaylist, so a later SAVE or
                    // EXPAND works on it.
                    sendExpandedBroadcast(expandedPlaylist);

                    // save the expanded playlist if that was requested
                    if (saveAfterExpanding) {
                        // Runs after the EXPANDED broadcast; the save result arrives as a separate
                        // PLAYLIST_SAVED or ERROR broadcast.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistID);
                }

                return;
            }

            if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(
                        "com.mivira.classicrock.PlaylistManager.extra.FILENAME");
                // Saves whatever loadedPlaylist holds at this moment; null gives ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
                return;
            }

            // CANCEL intents are still queued because onStartCommand passes them to super. By the
            // time one is dequeued, the flags are already set.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
                return;
            }

        }
    }

    private void sendExpandedBroadcast(Playlist aPlaylist) {
        if (aPlaylist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = aPlaylist;
        intent.putExtra(
                "com.mivira.classicrock.PlaylistManager.extra.PLAYLIST_ID",
                loadedPlaylist.id
        );
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //a new onStartCommand is a new request
        if (intent != null) {
            // Runs on the main thread, so cancellation takes effect while onHandleIntent is still
            // busy on its worker thread; the volatile fields carry the flags across.
            if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
                // We're cancelled. Shut down.
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendLoadedBroadcast(String filename, Playlist aPlaylist) {
        if (aPlaylist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Stored before sending so receivers calling getLoadedPlaylist get this playlist.
        loadedPlaylist = aPlaylist;
        intent.putExtra("com.mivira.classicrock.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra(
                "com.mivira.classicrock.PlaylistManager.extra.PLAYLIST_ID",
                aPlaylist.id
        );
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNotLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivira.classicrock.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivira.classicrock.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

}
