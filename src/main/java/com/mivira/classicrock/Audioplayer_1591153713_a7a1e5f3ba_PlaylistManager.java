/*
 * Runs playlist work on an IntentService worker thread: load reads a playlist file through a
 * PlaylistStore and rejects it when it is older than a maximum age, expand fills the current
 * playlist from four string-array resources with a PlaylistExpander and can then save it, and save
 * writes the current playlist to a file. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, where readStatus and its helpers let other components poll it, and reports
 * its outcome as a local broadcast. The static currentPlaylist links the actions: a successful
 * load or expand replaces it, and expand and save read it. Cancel requests arrive through
 * onStartCommand on the main thread, which sets a flag and cancels whichever store or expander is
 * active.
 */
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

public class Audioplayer_1591153713_a7a1e5f3ba_PlaylistManager extends IntentService
{
  /**
   * The same string prefixes every action and broadcast name and also names the SharedPreferences
   * file that holds the status, so changing it also stops readStatus from finding status written
   * before the change.
   */
  private static final String BASE_NAME = "com.mivira.classicrock.Audioplayer_1591153713_a7a1e5f3ba.PlaylistManager";

  public static String getPrefix()
  {
    return BASE_NAME + ".";
  }

  protected static final String ACTION_LOAD = getPrefix() + "action.LOAD";

  protected static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

  protected static final String ACTION_SAVE = getPrefix() + "action.SAVE";

  protected static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

  /**
   * Extra keys use a different prefix from the actions and broadcasts, so senders and receivers
   * must use these constants rather than build keys from getPrefix().
   */
  protected static final String EXTRA_FILENAME = "com.mivira.classicrock.PlaylistManager" + ".extra.FILENAME";

  protected static final String EXTRA_MAX_AGE_MILLISECS = "com.mivira.classicrock.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";

  protected static final String EXTRA_PLAYLIST_ID = "com.mivira.classicrock.PlaylistManager" + ".extra.PLAYLIST_ID";

  protected static final String EXTRA_FILES_RES_ID = "com.mivira.classicrock.PlaylistManager" + ".extra.FILES_RES_ID";

  protected static final String EXTRA_TITLES_RES_ID = "com.mivira.classicrock.PlaylistManager" + ".extra.TITLES_RES_ID";

  protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivira.classicrock.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";

  protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivira.classicrock.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";

  protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivira.classicrock.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";

  protected static final String EXTRA_STATUS = "com.mivira.classicrock.PlaylistManager" + ".extra.STATUS";

  protected static final String BCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

  public static final String BCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

  protected static final String BCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

  protected static final String BCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

  protected static final String BCAST_ERROR = getPrefix() + "broadcast.ERROR";

  /**
   * The store and expander are assigned on the worker thread but read and cancelled from
   * onStartCommand and onDestroy on the main thread; volatile makes the latest assignment visible
   * across the two threads, and each field keeps the object from the most recent request.
   */
  private volatile Playlist.PlaylistStore store;

  private volatile Playlist.PlaylistExpander expander;

  /**
   * Once a cancel request sets this flag, it stays true for the life of this service instance, so
   * later load and expand requests handled by the same instance report cancellation.
   */
  private volatile boolean cancelled;

  /**
   * Holds the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS.
   */
  private volatile PlaylistStatus status;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives each service instance; callers share it through setCurrentPlaylist and
   * getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, which runs only when maxAge > 0;
   * an intent without this extra gets the one-day default (86400000 ms) in onHandleIntent instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591153713_a7a1e5f3ba_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public Audioplayer_1591153713_a7a1e5f3ba_PlaylistManager()
  {
    super("Audioplayer_1591153713_a7a1e5f3ba_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Returns UNKNOWN when the key is absent; PlaylistStatus.valueOf throws IllegalArgumentException
   * if the stored string is not a constant name, although setStatus only ever stores name().
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    // EXPANDING counts as loading here and as saving-or-expanding above, so a status of EXPANDING
    // makes all three checks true.
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // Each action stores its busy status first, so components that poll the status see the
        // work in progress before any result.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        // For a null name, broadcastError leaves out the filename extra; an empty name is still
        // included.
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // Cancellation is checked after loadPlaylist returns, so it overrides a playlist that
          // was read successfully; an expander left over from an earlier, cancelled expand also
          // counts here.
          if ((this.cancelled) || ((this.store != null) && (this.store.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (playlist == null)
          {
            // The status extra carries the reason set by loadPlaylist: STALE, NOT_FOUND or
            // ERROR_LOADING.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
          }
          else
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(BCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced before the broadcast, so a receiver that calls
              // getCurrentPlaylist gets the new playlist.
              currentPlaylist = playlist;
              loadedIntent.putExtra(EXTRA_FILENAME, fileName);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
            }
            return;
          }
        }
      }
      else
      {
        if (ACTION_EXPAND.equals(action))
        {
          setStatus(PlaylistStatus.EXPANDING);
          Playlist playlist = currentPlaylist;
          if (playlist == null)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
          }
          String playlistId = playlist.id;
          // All four resource ids are needed: a missing extra yields 0, which is not a valid
          // resource id, and getStringArray throws Resources.NotFoundException for it.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String fileName = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = false;
          // A null file name passes this check because "".equals(null) is false; savePlaylist then
          // rejects it and reports ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander is built from the id and name, then gets the other metadata copied
              // from the source playlist before expand runs over the four arrays.
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.description = playlist.description;
                this.expander.artwork = playlist.artwork;
                this.expander.author = playlist.author;
                this.expander.genre = playlist.genre;
                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // If a cancel reaches the expander while expand runs, the result is discarded here, even
          // when expandedPlaylist is non-null.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService learns of the expanded playlist before currentPlaylist is replaced and
            // before the broadcast goes out.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // When saving, the status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING, and
            // receivers get an expanded broadcast followed by a saved or error broadcast.
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        else
        {
          if (ACTION_SAVE.equals(action))
          {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the last load, expand or setCurrentPlaylist left in currentPlaylist;
            // a null playlist or file name ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
          }
          // Cancelling is handled in onStartCommand
        }
      }
    }
  }

  /**
   * Returns null on every path except a fresh, successful read; the reason stays in status for the
   * not-loaded broadcast in onHandleIntent.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    this.store = new Playlist.PlaylistStore();
    Playlist playlist = null;
    if (this.store != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The clock is read before open, so the age is measured from the start of the request.
        long now = System.currentTimeMillis();
        this.store.open(this, fileName);
        // A store that is cancelled or failed after opening yields null; a failed one sets
        // ERROR_LOADING, a cancelled one leaves the status unchanged.
        if ((!this.store.isCancelled()) && (!this.store.isFailed()))
        {
          long age = now - this.store.timestamp;
          // Example with maxAge 86400000: a timestamp 90000000 ms before now gives an age of
          // 90000000, which exceeds maxAge, so the status is STALE; a timestamp in the future
          // gives a negative age and is also stale.
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.store.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.store.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        // FileNotFoundException is a subclass of IOException, so its catch must come first for a
        // missing file to map to NOT_FOUND rather than ERROR_LOADING.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist, or a null or empty file name, skips the write and falls through to the
    // error report below.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.store = new Playlist.PlaylistStore(playlist);
      if (this.store == null)
        return;
      try
      {
        this.store.write(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    // Reached when the inputs are invalid or the write throws; the error broadcast carries the
    // file name only when it is non-null.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread for every start request, before the intent is queued,
    // so a cancel reaches a load or expand already running on the worker thread; the cancel intent
    // is still queued afterwards, and onHandleIntent has no branch for it.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      // The store is cancelled by setting its state directly, and the expander through cancel().
      if (this.store != null)
        this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private void setStatus(PlaylistStatus playlistStatus)
  {
    // commit writes synchronously on the calling thread, which is the worker thread here, so
    // readStatus elsewhere sees the new value once setStatus returns.
    this.status = playlistStatus;
    putStatus("STATUS", playlistStatus);
  }

  private void putStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences preferences = getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        editor.commit();
      }
    }
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(BCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * EXTRA_STATUS is always set from the current status; the file name and playlist id are added
   * only when non-null, so receivers must allow either one to be absent.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (fileName != null)
      intent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onDestroy()
  {
    // A store that is reading or writing is cancelled on destroy unless the status is SAVING, in
    // which case the store is left untouched; an expander that is pending or running is always
    // cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.store != null) && ((this.store.isReading()) || (this.store.isWriting())))
      this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }
}
