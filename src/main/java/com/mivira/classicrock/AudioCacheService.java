/*
 * Keeps an in-memory map of cached audio items for one named cache file and drives downloads,
 * saves and loads by starting helper services (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater) with intents. Their results come back as local broadcasts to four inner
 * receivers, which update the current map and re-broadcast this service's own actions. The
 * receivers, the public controller methods and onStartCommand share currentCache and
 * currentFileName, the savingFileName and loadingFileName guards, the pendingDownloads set, the
 * activeDownloads counter behind the foreground notification, and the change and save timestamps.
 * onCreate must run before anything that broadcasts, because it sets localBroadcastManager,
 * attaches the status listener and registers the receivers. The static registry maps file names to
 * maps across the whole process.
 */
package com.mivira.classicrock;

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
 * Bound clients get this instance through onBind, and start intents reach it through
 * onStartCommand, so both paths act on the same currentCache and bookkeeping fields.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Set in onCreate and used by every broadcast method and receiver registration, so none of
     * them can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Every AudioCacheMap this service builds uses this value: the field initializer, the
     * placeholder in switchCache and the fallback in onCreate.
     */
    static int defaultCacheSize() { return 1024; }

    // Name of the cache file that the current cache belongs to.
    private String currentFileName = "";
    // A cache file waiting to be loaded.
    private String pendingFileName = "";
    // Remember if a cache file is going to be saved.
    private String savingFileName;
    // Remember if a cache file is going to be loaded.
    private String loadingFileName;
    // A registry of cache files by name.
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Number of downloads holding the foreground notification. showForegroundNotification is the
     * only place that adds to it. DOWNLOADED, CANCELLED and ERROR replies from the downloader or
     * the updater take one off and clamp it at 0. On reaching 0 they save if changed and leave the
     * foreground.
     */
    private int activeDownloads;
    /**
     * Worked case for hasUnsavedChanges. A change at t=100 sets lastChangeTime=100. A save
     * starting at t=150 sets saveStartTime=150. A change at t=160 sets lastChangeTime=160. The
     * SAVED reply at t=200 sets lastSaveTime=150, and 160 > 150 still reports unsaved changes.
     */
    private long lastSaveTime, lastChangeTime, saveStartTime;
    // Notifications for foreground service, if activeDownloads > 0
    private NotificationManager notificationManager;
    /**
     * Built once and reused for every notification. Text and progress set on it carry into later
     * builds unless they are set again, which is why download() resets the content text to "".
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Created lazily by addPendingDownload and set back to null whenever the last entry is
     * removed. isDownloadPending treats null as an empty set.
     */
    private Set<String> pendingDownloads;  // set of key URIs pending download
    /**
     * Each of the four receivers is created and registered in onCreate only while its field is
     * null, and unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When non-null, statusListener forwards each status change here after sending the local
     * broadcast.
     */
    private AudioCacheController.CacheStatusListener externalListener;
    // Reports the result of deleting a cached file.
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            // A success sends DELETED with the key and path. A failure sends ERROR with a
            // localized message that names the path.
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built with deleteListener only. statusListener is attached in onCreate, so status changes
     * made before onCreate are neither stamped nor broadcast. This first map has no file name:
     * currentFileName starts as "".
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    // Marks the cache as changed and broadcasts every status change.
    private AudioCacheController.CacheStatusListener statusListener = new AudioCacheController.CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.DownloadStatus status) {
            // Stamping the change time makes hasUnsavedChanges true, so the next saveIfChanged
            // writes the map out.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(Broadcast.StatusChange);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant's name string, and the item key goes under
            // Extras.File, not FromUri.
            intent.putExtra(Extras.Status, status.name());
            intent.putExtra(Extras.File, key);
            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * The counter goes up before startForeground. Calling startForeground again with the same id
     * replaces the single download notification rather than adding another.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty key is ignored. A null map removes the entry for that key instead of storing
     * it, which matters because ConcurrentHashMap rejects null values. The registry is static and
     * created on first use, so entries outlive any one service instance.
     */
    public static void registerCache(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(key, map);
                }
                else {
                    cacheRegistry.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before anything has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap findCache(String key) {
        if (key != null && key.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(key);
        }
        return null;
    }

    // Mark the cache file so later merge requests skip it.
    private static void markNotFound(Context context, String fileName) {
        // Writes the flag "notfound_<name>" into the private preferences file "AudioCacheService".
        // mergeAndDelete reads the same key to skip the file. apply() updates the in-memory
        // preferences at once and writes to disk in the background. A null or empty name writes
        // nothing.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + fileName, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Nothing happens for an empty name, a null map or a name whose save is already outstanding.
     * Starting a save under another name overwrites savingFileName, so a reply for the earlier
     * save no longer matches in AudioCacheSaverReceiver. The intent carries only the name, so the
     * map is placed in the registry under that name before the saver starts.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null
                && !fileName.equals(savingFileName)) {
            // Register the cache under the file name.
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, map);
            intent.putExtra(Extras.Filename, fileName);
            savingFileName = fileName;
            // Captured before the saver starts. The SAVED reply copies it into lastSaveTime, so
            // changes stamped after this instant still count as unsaved.
            saveStartTime = System.currentTimeMillis();
            // On Android O and later, a service started this way must call startForeground soon
            // after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes the named cache current. With nothing registered under the name, a placeholder (holding
     * the current cache's items if mergePrev) is registered and a load is started. The LOADED
     * reply calls this again with mergePrev true.
     * If the loader registered a different map under the name by then, items added to the
     * placeholder meanwhile are merged into it.
     */
    private void switchCache(String fileName, boolean mergePrev) {
        // Example: switchToFile("b") with no current name passes mergePrev true. "b" is not
        // registered, so a placeholder holding the current items is registered under "b" and a
        // load begins. The LOADED reply for "b" calls this again. If the loader stored its own map
        // under "b", that map differs from currentCache, so the placeholder's items are merged in.
        AudioCacheMap cache = findCache(fileName);
        if (cache == null) {
            AudioCacheMap previous = currentCache;
            // A new map always gets deleteListener through its constructor. statusListener is
            // attached just below, before registering, so status changes on the placeholder are
            // stamped and broadcast.
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            if (mergePrev && previous != null) {
                currentCache.mergeFrom(previous);
            }
            currentCache.statusListener = statusListener;
            registerCache(fileName, currentCache);
            // The placeholder is registered before the load starts, so findCache already returns
            // it for this name while the load is in progress.
            startLoading(fileName);
        }
        else {
            // copy listeners to new cache
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (mergePrev && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // Set in both branches. From here on, downloader replies tagged with this name count as
        // current in FileDownloaderReceiver.
        currentFileName = fileName;
    }

    // Merge the current cache into the registered cache of the given file and make that the current
    // cache, without changing the current cache filename.
    // Returns true if merged, false if the name is empty/the same or no cache is registered for it.
    private boolean mergeIntoCurrent(String fileName) {
        // Returns false for a null or empty name, for the current file's own name, and when
        // nothing is registered under the name (for example, a load that stored no map).
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap mergeCache = findCache(fileName);
            if (mergeCache != null) {  // cache already exists so merge it
                if (mergeCache != null) {
                    mergeCache.deleteListener = deleteListener;
                    mergeCache.statusListener = statusListener;
                    // A map merged into itself is skipped. The merged map then becomes current and
                    // is re-registered under the current file name, which registerCache ignores
                    // when that name is empty.
                    if (mergeCache != currentCache && currentCache != null) {
                        mergeCache.mergeFrom(currentCache);
                    }
                    currentCache = mergeCache;
                    registerCache(currentFileName, currentCache);
                }
                // delete the merged cache file
                File file = getFileStreamPath(fileName);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleteComplete(boolean success) {
                            // nothing to do here
                        }
                    }).execute(path);
                }
                // remember not to merge this file again
                markNotFound(this, fileName);
                // remove from registry
                if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
                    // After the entry is removed, findCache no longer returns the merged map under
                    // the old name. It stays reachable as currentCache.
                    cacheRegistry.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Saves under currentFileName, so while no file name is set startSaving ignores the call and
     * the changes stay unsaved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * Sent instead of starting a download when the item is cached and its file exists. It carries
     * the source URI and the local path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.AlreadyInCache);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.FromUri, fromUri);
        intent.putExtra(Extras.ToPath, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every status change stamps lastChangeTime. Only a SAVED reply for the file being saved
     * advances lastSaveTime, to the time that save started. So this stays true from the first
     * change until that reply, and after it for changes made while the save ran.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the "audio_cache" channel that onCreate creates on Android O and later.
            // setOnlyAlertOnce keeps the frequent PROGRESS updates from alerting again, and
            // setOngoing stops the user from dismissing it while downloads run.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the text after the last '/' or, only when there is none, after the last '\'. For
     * example, "/data/m/song.mp3" gives "song.mp3", "a\b.mp3" gives "b.mp3", "song" is returned
     * unchanged, a trailing separator gives "" and null gives "".
     */
    static String fileNameOf(String path) {
        if (path == null) return "";
        int sep = path.lastIndexOf('/');
        if (sep < 0) {
            sep = path.lastIndexOf('\\');
        }
        if (sep >= 0) {
            path = path.substring(sep + 1);
        }
        return path;
    }

    // Start saving the current cache to the named file and remember we are saving that file.
    private void saveCache(String fileName) {
        // Saves the current map, not the map registered under fileName. startSaving then registers
        // the current map under that name.
        startSaving(fileName, currentCache);
    }

    /**
     * ArraySet keeps one entry per URI, so adding the same URI from download() and again from the
     * DOWNLOADING reply leaves a single entry.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Ignores an empty name and a name already being loaded. loadingFileName is cleared by the
     * loader's CANCELLED, FILE_NOT_FOUND and ERROR replies for the same name. It is cleared by
     * LOADED only when the name equals currentFileName at that time.
     */
    final void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(Extras.Filename, fileName);
                loadingFileName = fileName;
                startService(loadIntent);
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            // (After Loaded or Error broadcast, clear Loading.)
        }
        // else, don't start loading (we might be already loading it).
    }

    @Override
    public final void setItemProgress(String key, int progressPercent) {
        // Each item setter forwards to the current map and does nothing once onDestroy has cleared
        // currentCache.
        if (currentCache != null) {
            currentCache.setProgress(key, progressPercent);
        }
    }

    @Override
    public final void setItemProgressStatus(String key, int progressPercent, CacheItem.DownloadStatus status) {
        if (currentCache != null) {
            currentCache.setProgressStatus(key, progressPercent, status);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.DownloadStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    /**
     * Sent after a DOWNLOADED reply for the current map, and after the updater's SAVED reply for a
     * map that is not current.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.Downloaded);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.FromUri, fromUri);
        intent.putExtra(Extras.ToPath, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setItemComplete(String key, boolean isComplete) {
        if (currentCache != null) {
            currentCache.setComplete(key, isComplete);
        }
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file still exists,
     * or when a download was started. Returns false for a null or empty URI, after onDestroy, or
     * when offline and not usable from the cache.
     */
    @Override
    public final boolean download(String fromUri, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
        // A download that is already pending counts as started.
        boolean result = false;
        // A pending URI gets no second request and no second notification, so activeDownloads
        // counts it once.
        if (isDownloadPending(fromUri)) {
            result = true;
        }
        else {
            if (currentCache != null && fromUri != null && fromUri.length() > 0) {
                // If the item is marked cached but its file is gone, result stays false and the
                // code falls through to a fresh download. force skips this check altogether.
                if (!force && currentCache.isCached(fromUri)) {
                    String toPath = currentCache.getFilePath(fromUri);
                    File file = new File(toPath);
                    if (file.exists()) {
                        currentCache.setStatus(fromUri, CacheItem.DownloadStatus.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        result = true;
                    }
                }
                // While offline, nothing is queued, the status is left unchanged and the method
                // returns false.
                if (!result && NetworkUtils.isOnline()) {
                    // Each download started adds one to activeDownloads and shows the
                    // notification. The DOWNLOADED, CANCELLED and ERROR replies take one off again.
                    showForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    // Start downloading the file and queue it for completion update.
                    currentCache.setStatus(fromUri, CacheItem.DownloadStatus.QUEUED);
                    File mediaDir = new File(currentCache.getDirectory());
                    // The return value of mkdirs is ignored, so an already existing directory is
                    // not an error here.
                    mediaDir.mkdirs();
                    // Download to a temp file.
                    String temp = currentCache.getTempPath(fromUri);
                    // The item's path is pointed at the temporary file while the download runs.
                    currentCache.setPath(fromUri, temp);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(Extras.FromUri, fromUri);

                    String toPath = currentCache.getFilePath(fromUri);
                    intent.putExtra(Extras.ToPath, toPath);
                    intent.putExtra(Extras.AcceptHeader, "audio/*");
                    intent.putExtra(Extras.Autoplay, autoplay);
                    // Tags the request with the cache file it belongs to. FileDownloaderReceiver
                    // compares this tag with currentFileName to decide whether a reply is current,
                    // and sends replies for other files on to AudioCacheUpdater.
                    intent.putExtra(Extras.AudioCacheFilename, currentFileName);
                    intent.putExtra(Extras.Timestamp, System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra(Extras.AutoplayIntent, autoplayIntent);
                    }
                    intent.putExtra(Extras.Overwrite, false);
                    ArrayList<String> mime = new ArrayList<>();
                    mime.add("text/html");
                    // Passed to FileDownloader as the list of response types it must not accept.
                    intent.putStringArrayListExtra(Extras.UnacceptableMimeTypes, mime);
                    startService(intent);
                    // Recorded only after the download service has been asked to start, so a
                    // failure before this point leaves no pending entry.
                    addPendingDownload(fromUri);
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public final String getCacheDirectory() {
        // Returns "" once onDestroy has cleared currentCache.
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Shared by deleteCachedFile and deleteListener. Listeners receive the source URI and the
     * removed path.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        // Broadcast that the file has been deleted.
        Intent intent = new Intent();
        intent.setAction(Broadcast.Deleted);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.FromUri, fromUri);
        intent.putExtra(Extras.ToPath, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The File extra is "" and there is no ErrorMessage extra, so listeners can tell this generic
     * error from broadcastErrorMessage.
     */
    final void broadcastError() {
        // Broadcast an error without a message.
        Intent intent = new Intent();
        intent.setAction(Broadcast.Error);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.File, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            // Check preferences to find if the cache file is marked notfound.
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(Extras.Filename, fileName);
                loadIntent.putExtra(Extras.MergeAndDelete, true);
                startService(loadIntent);
            }
        }
    }

    /**
     * The item key goes under Extras.File, the same extra that the status and generic error
     * broadcasts use.
     */
    final void broadcastErrorMessage(String key, String error) {
        // Broadcast an error message.
        Intent intent = new Intent();
        intent.setAction(Broadcast.Error);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.ErrorMessage, error);
        intent.putExtra(Extras.File, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void switchToFile(String fileName) {
        if (fileName.length() > 0) {
            boolean mergePrev = false;
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    // Current file name matches the given file name (do nothing).
                    return;
                }
                else if (currentFileName != null && currentFileName.length() > 0) {
                    // Register the current cache file so it is available again.
                    registerCache(currentFileName, currentCache);
                    // Start saving the current file.
                    saveCache(currentFileName);
                }
                else {
                    // There is no current file name, so merge the current cache into the new one.
                    mergePrev = true;
                }
            }
            // Make the given cache current (and merge the current cache into it if requested).
            switchCache(fileName, mergePrev);
        }
    }

    /**
     * True only for URIs added by download() or by a DOWNLOADING reply and not yet removed by a
     * DOWNLOADED, CANCELLED or ERROR reply.
     */
    final boolean isDownloadPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    @Override
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    @Override
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.DownloadStatus status = currentCache.getStatus(fromUri);
            if (status == CacheItem.DownloadStatus.QUEUED || status == CacheItem.DownloadStatus.DOWNLOADING) {
                Intent intent = new Intent("com.mivira.classicrock.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(Extras.FromUri, fromUri);
                intent.putExtra(Extras.Timestamp, System.currentTimeMillis());
                intent.putExtra(Extras.AudioCacheFilename, currentFileName);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(String fromUri) {
        boolean result = false;
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (currentCache.isCached(fromUri)) {
                // start deleting the file in the background
                final String path = currentCache.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onDeleteComplete(boolean success) {
                                if (success) {
                                    currentCache.setComplete(fromUri, false);
                                    currentCache.setStatus(fromUri, CacheItem.DownloadStatus.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {  // file does not actually exist - may have been deleted
                        currentCache.setComplete(fromUri, false);
                        currentCache.setStatus(fromUri, CacheItem.DownloadStatus.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    @Override
    public final CacheItem getItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isItemPresent(String key) {
        // contains and isCached are separate checks. download() relies on isCached and then also
        // checks that the file exists on disk.
        if (currentCache != null) {
            return currentCache.contains(key);
        }
        return false;
    }

    @Override
    public final boolean isFileCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    @Override
    public final String getFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        }
        return "";
    }

    @Override
    public final String getItemUri(String key) {
        if (currentCache != null) {
            return currentCache.getUri(key);
        }
        return "";
    }

    /**
     * Sent after a load applies to the current file and after a merge-and-delete succeeds. In both
     * cases lastChangeTime is stamped first, so the result is saved later.
     */
    final void broadcastLoaded(String fileName) {
        // Broadcast that the cache file has been loaded.
        Intent intent = new Intent();
        intent.setAction(Broadcast.Loaded);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.Filename, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both for a cancelled save and for a cancelled load, with the cache file name as the
     * only extra.
     */
    final void broadcastCancelled(String fileName) {
        // broadcast cancel message
        Intent intent = new Intent();
        intent.setAction(Broadcast.Cancelled);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.Filename, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the downloader's replies. A reply is applied only when it is tagged with the current
     * file name or its key is present in the current map. Replies that finish a download update
     * pendingDownloads and activeDownloads, and leave the foreground after the last one.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            final String cacheFileName = intent.getStringExtra(Extras.AudioCacheFilename);
            // Whether the broadcast belongs to the current cache file.
            boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFileName);

            if ("com.mivira.classicrock.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(Extras.FromUri);
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || currentCache.contains(fromUri))) {
                    String toPath = intent.getStringExtra(Extras.ToPath);
                    currentCache.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADING);
                    // Records downloads that this instance did not start itself, for example after
                    // a restart, so their completion still takes one off the counter.
                    addPendingDownload(fromUri);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Broadcast.Downloading);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Extras.FromUri, fromUri);
                    broadcastIntent.putExtra(Extras.ToPath, toPath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            // For a non-current reply whose key is also in the current map, both this block and
            // the forwarding to AudioCacheUpdater below run. A non-current key that is missing
            // from the map skips this block, and the updater's SAVED reply clears its pending
            // entry instead.
            if ("com.mivira.classicrock.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(Extras.FromUri);
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || currentCache.contains(fromUri))) {
                    // download was completed
                    String toPath = intent.getStringExtra(Extras.ToPath);
                    currentCache.setComplete(fromUri, true);
                    currentCache.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADED);
                    if (intent.getBooleanExtra(Extras.Autoplay, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(Extras.AutoplayIntent);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // nothing we can do about a canceled intent
                            }
                        }
                    }
                    // Check if the item was pending before we cleared the pending status.
                    boolean isPending = isCurrent || isDownloadPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    // Remove the foreground notification if no downloads are pending or active.
                    if (isPending) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                if (!isCurrent) {
                    String toPath = intent.getStringExtra(Extras.ToPath);
                    if (cacheFileName != null && !cacheFileName.isEmpty()
                            && fromUri != null && !fromUri.isEmpty()
                            && toPath != null && !toPath.isEmpty()) {
                        // Have AudioCacheUpdater update the cache file that's not current.
                        Intent updaterIntent = new Intent("com.mivira.classicrock.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        // pass the intent extras directly and add the cache's file name
                        updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra(Extras.AudioCacheFilename, cacheFileName);
                        updaterIntent.putExtra(Extras.Key, fromUri);
                        updaterIntent.putExtra(Extras.Path, toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            // The byte counts are cast to int for setProgress, so values above Integer.MAX_VALUE
            // wrap around. Notifying with the foreground notification's id replaces that same
            // notification instead of posting a new one.
            if ("com.mivira.classicrock.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(Extras.FromUri);
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || currentCache.contains(fromUri))) {
                    long progress = intent.getLongExtra(Extras.ProgressBytes, 0L);
                    long total = intent.getLongExtra(Extras.TotalBytes, 0L);
                    String text = "";
                    String toPath = intent.getStringExtra(Extras.ToPath);  // may not be present
                    if (toPath != null) {
                        // Shows only the last path segment, for example "song.mp3" for
                        // "/data/m/song.mp3". The text is "" when the reply has no ToPath.
                        text = fileNameOf(toPath);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(text)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.mivira.classicrock.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(Extras.FromUri);
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.DownloadStatus.CANCELLED);
                    // The counter is decremented for current-tagged replies even when the URI is
                    // no longer in pendingDownloads. The clamp at 0 keeps it from going negative.
                    if (isCurrent || isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivira.classicrock.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(Extras.FromUri);
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.DownloadStatus.ERROR);
                    // pass the error on
                    String message = intent.getStringExtra(Extras.ErrorMessage);
                    // A non-empty message is passed on with the key. Otherwise a generic error
                    // with an empty File extra is sent.
                    if (message != null && message.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Broadcast.Error);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Extras.ErrorMessage, message);
                        broadcastIntent.putExtra(Extras.File, fromUri);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }

                    if (isCurrent || isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's replies. Only a reply for the name in savingFileName is applied, so
     * replies for a save replaced by another name are ignored. Every applied outcome clears
     * savingFileName and starts loading pendingFileName if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivira.classicrock.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(Extras.Filename);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Advances to when the save started, not to the time of this reply, so changes
                    // stamped while the save ran still count as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Broadcast.Saved);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Extras.Filename, fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName = "";

                    // If another file is waiting to be loaded, load it now.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.mivira.classicrock.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(Extras.Filename);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // broadcast cancel message
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.mivira.classicrock.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(Extras.Filename);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // broadcast error message
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's replies. Replies with the MergeAndDelete flag belong to mergeAndDelete.
     * Other replies apply only when the name matches, checked against currentFileName for LOADED
     * and against loadingFileName for the others.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivira.classicrock.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(Extras.Filename);
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra(Extras.MergeAndDelete, false)) {
                        // The change time is stamped only when the merge actually happened, so the
                        // merged items are written out by the next saveIfChanged.
                        if (mergeIntoCurrent(fileName)) {
                            // merged the cache file into the current one
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFileName)) {
                        // A LOADED reply for a file that is no longer current is ignored entirely,
                        // and loadingFileName is left unchanged in that case.
                        switchCache(fileName, true);
                        // If this was the pending file, it no longer needs loading.
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }

            if ("com.mivira.classicrock.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(Extras.Filename);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // broadcast cancel message
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            if ("com.mivira.classicrock.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(Extras.Filename);
                // markNotFound ignores a null or empty name, so a reply without a file name
                // records nothing.
                if (intent.getBooleanExtra(Extras.MergeAndDelete, false)) {
                    // Record that this file does not need to be processed.
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    // broadcast error message
                    broadcastError();
                    loadingFileName = "";
                }
            }

            if ("com.mivira.classicrock.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(Extras.Filename);
                // Errors from merge-and-delete loads are ignored, so the file is not marked and a
                // later mergeAndDelete will try it again.
                if (!intent.getBooleanExtra(Extras.MergeAndDelete, false)
                        && fileName != null && fileName.equals(loadingFileName)) {
                    // broadcast error message
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's replies for downloads that belonged to a cache file that was not
     * current. Any reply whose key is still pending clears the entry and takes one off
     * activeDownloads, the same way the downloader's replies do.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivira.classicrock.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(Extras.Key);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(Extras.Path);
                    // Fires the autoplay intent only if the updater's reply carries the Autoplay
                    // flag and a PendingIntent. A cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra(Extras.Autoplay, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(Extras.AutoplayIntent);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // too bad the action did not get fired
                            }
                        }
                    }
                    // DOWNLOADED is broadcast whether or not the key was pending. Only the pending
                    // case changes the counter and may end the foreground state.
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // broadcast the downloaded message
                        broadcastDownloaded(key, path);
                        // remove the foreground notification if there are no more downloads
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // not pending here, but still report it
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.mivira.classicrock.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(Extras.Key);
                if (key != null && key.length() > 0) {
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivira.classicrock.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(Extras.Key);
                if (key != null && key.length() > 0) {
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The order matters here: the broadcast manager and the notification channel must exist
        // before any receiver can trigger a broadcast or a notification.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
        // Notification channels exist only on Android O and later. This one has low importance, is
        // hidden on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "audio_cache";
            NotificationChannel channel = new NotificationChannel(id, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Provide a default current cache.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Hook the statusListener into the cache.
        currentCache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivira.classicrock.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivira.classicrock.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivira.classicrock.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivira.classicrock.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivira.classicrock.FileDownloader.broadcast.ERROR");
            // Every filter lists CATEGORY_DEFAULT, so intents tagged with that category, as the
            // helper services' replies may be, still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivira.classicrock.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivira.classicrock.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivira.classicrock.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any guard left from an earlier state of this instance, so the first save
                // or load is not skipped as a duplicate.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivira.classicrock.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivira.classicrock.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivira.classicrock.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivira.classicrock.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivira.classicrock.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivira.classicrock.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivira.classicrock.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first. As a result, the SAVED reply to the saveIfChanged call
        // below is never handled by this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves under currentFileName before the map is dropped. Nothing is saved when there is no
        // file name or no change since the last save.
        saveIfChanged();

        // Break the references to the listeners.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // After this, the controller methods fall back to their empty results because each one
        // checks for a null cache.
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only delegates to the framework. No cache data is released here.
        super.onLowMemory();
    }

    /**
     * Actions accepted by onStartCommand. START and SET_ITEM are recognised but do nothing.
     */
    public static class Action {
        public static final String START = "com.mivira.classicrock.AudioCache.action.START";
        public static final String SET_ITEM = "com.mivira.classicrock.AudioCache.action.SET_ITEM";
        public static final String SAVE_CACHE = "com.mivira.classicrock.AudioCache.action.SAVE_CACHE";
        public static final String LOAD_CACHE = "com.mivira.classicrock.AudioCache.action.LOAD_CACHE";
        public static final String DOWNLOAD = "com.mivira.classicrock.AudioCache.action.DOWNLOAD";
        public static final String DELETE = "com.mivira.classicrock.AudioCache.action.DELETE";
    }

    /**
     * Actions this service sends through LocalBroadcastManager for listeners in the same process.
     */
    public static class Broadcast {
        public static final String Downloaded = "com.mivira.classicrock.AudioCache.broadcast.DOWNLOADED";
        public static final String AlreadyInCache = "com.mivira.classicrock.AudioCache.broadcast.ALREADY_IN_CACHE";
        public static final String Downloading = "com.mivira.classicrock.AudioCache.broadcast.DOWNLOADING";
        public static final String Deleted = "com.mivira.classicrock.AudioCache.broadcast.DELETED";  // when file is deleted
        public static final String StatusChange = "com.mivira.classicrock.AudioCache.broadcast.STATUS_CHANGE";  // whenever status changes
        public static final String Loaded = "com.mivira.classicrock.AudioCache.broadcast.LOADED";
        public static final String Saved = "com.mivira.classicrock.AudioCache.broadcast.SAVED";
        public static final String Error = "com.mivira.classicrock.AudioCache.broadcast.ERROR";
        public static final String Cancelled = "com.mivira.classicrock.AudioCache.broadcast.CANCELLED";
    }

    /**
     * Extra keys shared with the helper services' intents and replies. OnlyIfChanged is read only
     * by SAVE_CACHE.
     */
    public static class Extras {
        public static final String Key = "com.mivira.classicrock.extra.KEY";
        public static final String Filename = "com.mivira.classicrock.extra.FILENAME";
        public static final String File = "com.mivira.classicrock.extra.FILE";
        public static final String FromUri = "com.mivira.classicrock.extra.FROM_URI";
        public static final String Path = "com.mivira.classicrock.extra.PATH";
        public static final String ToPath = "com.mivira.classicrock.extra.TO_PATH";
        public static final String AcceptHeader = "com.mivira.classicrock.extra.ACCEPT_HEADER";
        public static final String ProgressBytes = "com.mivira.classicrock.extra.PROGRESS_BYTES";
        public static final String UnacceptableMimeTypes = "com.mivira.classicrock.extra.UNACCEPTABLE_MIME_TYPES";
        public static final String TotalBytes = "com.mivira.classicrock.extra.TOTAL_BYTES";
        public static final String Overwrite = "com.mivira.classicrock.extra.OVERWRITE";
        public static final String OnlyIfChanged = "com.mivira.classicrock.extra.ONLY_IF_CHANGED";
        public static final String Timestamp = "com.mivira.classicrock.extra.TIMESTAMP";
        public static final String Autoplay = "com.mivira.classicrock.extra.AUTOPLAY";
        public static final String AutoplayIntent = "com.mivira.classicrock.extra.AUTOPLAY_INTENT";
        public static final String AudioCacheFilename = "com.mivira.classicrock.extra.AUDIO_CACHE_FILENAME";
        public static final String MergeAndDelete = "com.mivira.classicrock.extra.MERGE_AND_DELETE";
        public static final String Status = "com.mivira.classicrock.extra.STATUS";
        public static final String ErrorMessage = "com.mivira.classicrock.extra.ERROR_MESSAGE";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals(Action.START)) {
        }
        else if (action.equals(Action.SAVE_CACHE)) {
            String fileName = intent.getStringExtra(Extras.Filename);
            // An empty name falls back to the current file name. If both are empty, startSaving
            // ignores the request.
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(AudioCacheService.Extras.OnlyIfChanged, false);
            // With OnlyIfChanged set, the save happens only when changes exist after the last
            // completed save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        }
        else if (action.equals(Action.LOAD_CACHE)) {
            // Loading does not make the file current. Its LOADED reply is applied only if the name
            // already equals currentFileName.
            String fileName = intent.getStringExtra(Extras.Filename);
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoading(fileName);
        }
        else if (action.equals(Action.SET_ITEM)) {
        }
        else if (action.equals(Action.DOWNLOAD)) {
            String fromUri = intent.getStringExtra(Extras.FromUri);
            // The Overwrite extra is passed as download()'s force flag, so the cache check is
            // skipped.
            boolean overwrite = intent.getBooleanExtra(Extras.Overwrite, false);
            boolean autoplay = intent.getBooleanExtra(Extras.Autoplay, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(Extras.AutoplayIntent);
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(Action.DELETE)) {
            String fromUri = intent.getStringExtra(Extras.FromUri);
            deleteCachedFile(fromUri);
        }

        // Don't restart the service if it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true has onRebind() called when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only delegates to the framework. Pending downloads and unsaved changes are left as they
        // are.
        super.onTaskRemoved(rootIntent);
    }
}
