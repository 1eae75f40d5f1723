/*
 * Holds cache entries keyed by track URI, with a size limit enforced by evicting the least
 * recently used entry and deleting its file. The setters create a blank entry for an unknown key
 * through itemFor, so any of them can add an entry and trigger an eviction. File names come from
 * URL-encoding the key under the audio directory. save and load write and read the whole map as
 * one JSON array in an app-private file.
 */
package com.mivira.classicrock;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached files by key (the track's URI), at most maxSize of them. The methods are
 * synchronized because the saver writes a map on its own thread while the service changes it.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * Its limit of 0 means every put goes past the limit and triggers removeEldestEntry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    static final String TEMP_SUFFIX = ".part";

    /**
     * Package-visible and not set by the constructor; while null, nothing is notified.
     */
    CacheDeleteListener deleteListener;
    AudioCacheController.CacheStatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // In access order, so the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. With maxSize 3 and three entries, putting a fourth new key
                // gives size 4 > 3, so the least recently used entry's file is deleted and the
                // entry dropped; re-putting an existing key does not grow the size.
                if (size() > maxSize) {
                    deleteFile(eldest.getKey(), eldest.getValue().path);
                    return true;
                }
                return false;
            }
        };
    }

    private void deleteFile(String key, String path) {
        File file = new File(path);
        // An empty path means no file was ever recorded. The listener is told only when a file
        // existed, and success is false if the delete failed.
        if (path.length() > 0 && file.exists()) {
            boolean success = file.delete();
            if (deleteListener != null) {
                deleteListener.onDeleteResult(key, path, success);
            }
        }
    }

    // The other map's items win.
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Each put moves the key to the most recently used end and may evict, and the same
        // CacheItem objects end up shared by both maps.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            items.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Not synchronized itself; every caller shown holds the lock. A new blank entry carries the
     * key as its uri.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.uri = key;
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setStatus(String key, CacheItem.DownloadStatus status) {
        CacheItem item = itemFor(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setProgress(String key, int progressPercent) {
        itemFor(key).progress = progressPercent;
    }

    public synchronized void setProgressStatus(String key, int progressPercent, CacheItem.DownloadStatus status) {
        // Both steps run under one lock, so no other thread sees the new progress with the old
        // status.
        setProgress(key, progressPercent);
        setStatus(key, status);
    }

    // A complete item points at its final file.
    public synchronized void setComplete(String key, boolean complete) {
        CacheItem item = itemFor(key);
        item.complete = complete;
        if (complete) {
            item.path = getFilePath(key);
        }
    }

    public synchronized void setPath(String key, String path) {
        itemFor(key).path = path;
    }

    public synchronized boolean isCached(String key) {
        // In an access-ordered map, get counts as a use, so checking a key also makes it the most
        // recently used.
        CacheItem item = items.get(key);
        return item != null && item.complete;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets CacheItem.empty() and is not added to the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Unsynchronized, but it goes through the synchronized getItem.
     */
    public CacheItem.DownloadStatus getStatus(String key) {
        return getItem(key).status;
    }

    public String getUri(String key) {
        return getItem(key).uri;
    }

    // The map has no Context; java.io.tmpdir is the app's cache folder on Android.
    public String getDirectory() {
        // The directory is only named here and is not created.
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    public String getFilePath(String key) {
        try {
            // Encoding turns the whole key, slashes included, into a single file name. UTF-8 is a
            // charset every Java platform must support, so the catch is not expected to run.
            return new File(getDirectory(), URLEncoder.encode(key, "UTF-8")).getPath();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public String getTempPath(String key) {
        // The download's partial file sits beside the final one, for example "...a+b.mp3.part".
        return getFilePath(key) + TEMP_SUFFIX;
    }

    // Writes the items, least recently used first, as a JSON array to the app file.
    public synchronized void save(Context context, String fileName) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // load puts entries back in array order, so a reload keeps the same recency order.
        for (CacheItem item : items.values()) {
            JSONObject json = new JSONObject();
            json.put("uri", item.uri);
            json.put("path", item.path);
            json.put("status", item.status.name());
            json.put("progress", item.progress);
            json.put("complete", item.complete);
            array.put(json);
        }
        // The JSON is fully built before the file is opened, so a JSONException leaves the old
        // file untouched; MODE_PRIVATE replaces its contents.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        }
        finally {
            out.close();
        }
    }

    // Adds the items of the app file; FileNotFoundException when there is none.
    public synchronized void load(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The FileNotFoundException from here is what AudioCacheLoader reports as FILE_NOT_FOUND.
        InputStream in = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        finally {
            in.close();
        }
        // The whole file is read before parsing. If a later array element is malformed, the
        // entries before it have already been added when the exception leaves.
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.uri = json.getString("uri");
            item.path = json.getString("path");
            item.status = CacheItem.DownloadStatus.valueOf(json.getString("status"));
            item.progress = json.getInt("progress");
            item.complete = json.getBoolean("complete");
            // A repeated uri replaces the earlier entry. Going past maxSize evicts the eldest
            // entries and deletes their files.
            items.put(item.uri, item);
        }
    }
}
