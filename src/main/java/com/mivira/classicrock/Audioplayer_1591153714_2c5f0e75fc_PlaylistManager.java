/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every state change goes through setStatus,
 * which keeps the status in a volatile field and persists it to private SharedPreferences, so
 * other components can poll it through readStatus and the is… helpers. A load reads a stored
 * playlist, rejects it if older than the requested age, and makes it the shared static
 * currentPlaylist. An expand builds a new playlist from currentPlaylist plus four string-array
 * resources and can then save it, while a save writes currentPlaylist to a file. A cancel arrives
 * on the main thread in onStartCommand and flags the store and expander held in volatile fields,
 * and onHandleIntent checks those flags after each step.
 */
package com.mivira.classicrock;

import static com.mivira.classicrock.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591153714_2c5f0e75fc_PlaylistManager extends IntentService {
    /**
     * Same text that begins every ACTION_ and broadcast action string below; it is exposed through
     * getActionPrefix.
     */
    private static final String PREFIX = "com.mivira.classicrock.Audioplayer_1591153714_2c5f0e75fc.PlaylistManager.";
    /**
     * Preferences file holding only STATUS_KEY; readStatus reads it from any ContextWrapper, so
     * the last status outlives this service instance.
     */
    private static final String PREFS_NAME = "com.mivira.classicrock.Audioplayer_1591153714_2c5f0e75fc.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = "com.mivira.classicrock.Audioplayer_1591153714_2c5f0e75fc.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivira.classicrock.Audioplayer_1591153714_2c5f0e75fc.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivira.classicrock.Audioplayer_1591153714_2c5f0e75fc.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivira.classicrock.Audioplayer_1591153714_2c5f0e75fc.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_LOADED_ACTION = "com.mivira.classicrock.Audioplayer_1591153714_2c5f0e75fc.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivira.classicrock.Audioplayer_1591153714_2c5f0e75fc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.mivira.classicrock.Audioplayer_1591153714_2c5f0e75fc.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = "com.mivira.classicrock.Audioplayer_1591153714_2c5f0e75fc.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_ACTION = "com.mivira.classicrock.Audioplayer_1591153714_2c5f0e75fc.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivira.classicrock.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivira.classicrock.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivira.classicrock.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivira.classicrock.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivira.classicrock.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivira.classicrock.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivira.classicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivira.classicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivira.classicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Status of the request running on this instance; setStatus keeps it equal to the persisted
     * value, and broadcastError and the not-loaded broadcast copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Cancelled flag. May be set both before the service has been started
     * or during its execution.
     */

    private volatile boolean cancelled;
    /**
     * Expander and store of the request in progress, written on the worker thread and read by
     * onStartCommand and onDestroy on the main thread, hence volatile; each new request replaces
     * them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore loader;
    /**
     * Shared by all instances and by callers through getCurrentPlaylist and setCurrentPlaylist; a
     * successful load or expand replaces it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1591153714_2c5f0e75fc_PlaylistManager() {
        // The name given to IntentService names its worker thread.
        super(Audioplayer_1591153714_2c5f0e75fc_PlaylistManager.class.getSimpleName());
    }

     /**
      * Builds a load request with a maximum age of 0, which makes loadPlaylist skip the staleness
      * check; without this extra, onHandleIntent would use one day.
      */
     static Intent createLoadIntent(Context cxt, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, cxt,
                Audioplayer_1591153714_2c5f0e75fc_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns null when the playlist is stale, not found, fails to read, or its header read was
     * cancelled or failed. A failed header read sets ERROR_LOADING; after a cancelled one the
     * status stays as the caller set it, LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;
        // Kept in the field so a cancel or onDestroy on the main thread can mark this store
        // CANCELLED while open or readPlaylist runs.
        loader = new Playlist.PlaylistStore();

        if (loader != null) {
            try {
                // Taken before open, so the age compares the stored timestamp with the moment the
                // load began.
                long now = System.currentTimeMillis();

                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    if (maxAgeMilliseconds > 0) {
                        long age = now - loader.timestamp;
                        // A timestamp in the future (negative age) also counts as stale. Example:
                        // maxAge 86400000 and a file written 25 hours earlier give age 90000000,
                        // so STALE is set and null returned without reading the body.
                        if (age < 0 || age > maxAgeMilliseconds) {
                            setStatus(STALE);
                            return result; //is stale
                        }
                    }

                    result = loader.readPlaylist(this);
                    setStatus(FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
                else if (loader.isFailed()) {
                    setStatus(ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return result;
    }

     /**
      * Reads the status persisted by setStatus, possibly by another service instance, and returns
      * UNKNOWN when nothing has been stored yet.
      */
     static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = UNKNOWN;

        SharedPreferences prefs =
                cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails with ERROR_SAVING before any storage is
     * touched. Otherwise the write goes through a new PlaylistStore held in loader and ends either
     * in SAVED plus PLAYLIST_SAVED or in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // onDestroy reads this SAVING status and lets the write finish instead of cancelling it.
        setStatus(SAVING);

        loader = new Playlist.PlaylistStore(playlist);

        if (loader != null) {
            try {
                loader.write(this, filename);
                setStatus(SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException ioe) {
               ioe.printStackTrace();
               setStatus(ERROR_SAVING);
               broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the value readStatus returns agree
     * once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * commit writes synchronously on the calling thread, so a readStatus issued after setStatus
     * returns sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS takes the current status, so each caller sets the failure status first;
     * filename and playlistId are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == EXPANDING;

    }

    /**
     * EXPANDING counts as both loading and saving, so anyone polling isLoading or isSaving sees
     * the service busy while an expansion runs.
     */
    static boolean isLoading(ContextWrapper cw) {
         PlaylistStatus status = readStatus(cw);

        return status == LOADING || status == EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
         PlaylistStatus status = readStatus(cw);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            // Runs on the main thread before the intent is queued, so a cancel reaches a request
            // still inside onHandleIntent. The cancelled flag is never cleared while this instance
            // lives, so a later load reports CANCELLED_LOADING and a later expand stops at its
            // early check.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                //Interrupt any running load, save or expansion
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Only a store working during SAVING is spared; reads and writes under other statuses, and
        // any pending or running expansion, are cancelled.
        if (status == SAVING) {
            //a running save is allowed to finish
        }
        else {
            if (loader != null) {
                if (loader.isReading() || loader.isWriting()) {
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

     /** Handles load, expand and save requests on the worker thread. */

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validation so isLoading reports busy for the whole request.
                setStatus(LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty name fails at once with ERROR_LOADING and nothing is opened.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the null result, so a cancelled load becomes
                    // an error broadcast with CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist == null) {
                        // EXTRA_STATUS tells receivers why nothing loaded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        if (playlist != null) {
                            //NB this also updates currentPlaylist
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers that call getCurrentPlaylist find
                            // the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                Resources res;
                Playlist result = null, basePlaylist;
                String playlistId = null;
                boolean save;

                // currentPlaylist is copied once into basePlaylist so the expansion works from one
                // playlist even if the field is replaced meanwhile; with no playlist the request
                // ends in ERROR_EXPANDING and carries no id.
                if ((basePlaylist = currentPlaylist) != null) {
                    playlistId = basePlaylist.id;
                    // Each of the four array ids must be supplied; a missing extra reads as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                    // Only an explicitly empty filename turns saving off. Example: with the flag
                    // true and a null filename, save is true and savePlaylist then ends in
                    // ERROR_SAVING.
                    save = !("".equals(fileName)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    //have we been cancelled before we even started?
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if (basePlaylist != null &&  (res = getResources()) != null) {
                        // Stored in the field before the long expand call so onStartCommand and
                        // onDestroy can cancel it.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);

                        String[] files, titles, descriptions, trackTypes;

                        if (expander != null) {
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descsResId);
                            trackTypes = res.getStringArray(typesResId);

                            // Compilation and artist details are copied from the base playlist so
                            // the expanded playlist keeps them.
                            expander.compilationName = basePlaylist.compilationName;
                            expander.compilationDescription = basePlaylist.compilationDescription;

                            expander.artistText = basePlaylist.artistText;
                            expander.artistUrlPath = basePlaylist.artistUrlPath;

                            result = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A cancel during expand wins over any result it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (result != null) {
                            // Order: EXPANDED is set, AudioService is told, currentPlaylist is
                            // replaced and PLAYLIST_EXPANDED sent, then the optional save moves
                            // the status on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(EXPANDED);
                            AudioService.onPlaylistExpanded(result);

                            if (result != null) {
                                //NB this also updates currentPlaylist
                                Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = result;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            if (save) {
                                savePlaylist(result, fileName);
                            }
                        }
                        else {
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }

                }
                else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                // Saves whatever currentPlaylist holds from the last load, expand or
                // setCurrentPlaylist; a null playlist or filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
             }
            else if (ACTION_CANCEL.equals(action)) {
                //cancellation is handled in onStartCommand
            }
        }
    }
}
