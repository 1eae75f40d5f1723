package com.mivira.classicrock;

/**
 * One cached file: the URI it comes from, where it lies, and how far its download got.
 */
public class CacheItem {
    public enum DownloadStatus {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    public String uri = "";
    public String path = "";
    public DownloadStatus status = DownloadStatus.READY;
    public int progress;
    public boolean complete;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
