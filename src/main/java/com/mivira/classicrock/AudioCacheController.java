/*
 * Declares what a bound client can ask of the audio cache: record an item's progress, status and
 * completion by key, and start, cancel or delete downloads. It also covers choosing or merging the
 * cache file by name and finding where an item's file lives, while CacheStatusListener hears
 * status changes.
 */
package com.mivira.classicrock;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to its bound clients.
 */
public interface AudioCacheController {
    /**
     * AudioCacheMap.setStatus calls this only when the new status differs from the stored one, and
     * it calls it while holding the map's lock.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.DownloadStatus status);
    }

    void setItemProgress(String key, int progressPercent);

    void setItemProgressStatus(String key, int progressPercent, CacheItem.DownloadStatus status);

    void setItemStatus(String key, CacheItem.DownloadStatus status);

    void setItemComplete(String key, boolean isComplete);

    boolean download(String fromUri, boolean force, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    String getCacheDirectory();

    void mergeAndDelete(String fileName);

    void switchToFile(String fileName);

    CacheItem getItem(String key);

    boolean isItemPresent(String key);

    boolean isFileCached(String key);

    String getFilePath(String key);

    String getItemUri(String key);
}
