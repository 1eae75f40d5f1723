package com.mivira.classicrock;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A playlist with its tracks. PlaylistStore reads and writes it as a JSON file among the app's
 * files; PlaylistExpander builds one from string arrays.
 */
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String author;
    public String artwork;
    public String genre;
    public String imageUrl;
    public String tags;
    public String compilationName;
    public String compilationDescription;
    public String artistText;
    public String artistUrlPath;
    public final ArrayList<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads (new PlaylistStore()) or writes (new PlaylistStore(playlist)) a playlist file. The
     * state is set to CANCELLED from other threads to stop a running read or write.
     */
    static class PlaylistStore {
        enum StoreState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        volatile StoreState state = StoreState.IDLE;
        // The file's last modification time, set by open.
        long timestamp;
        private final Playlist playlist;
        private File file;

        PlaylistStore() {
            this(null);
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isReading() { return state == StoreState.READING; }

        boolean isWriting() { return state == StoreState.WRITING; }

        boolean isCancelled() { return state == StoreState.CANCELLED; }

        boolean isFailed() { return state == StoreState.FAILED; }

        // Throws FileNotFoundException for a missing file; an empty file fails the store.
        void open(Context context, String fileName) throws IOException {
            file = context.getFileStreamPath(fileName);
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            timestamp = file.lastModified();
            setState(file.length() == 0 ? StoreState.FAILED : StoreState.READING);
        }

        // Reads the opened file; null when cancelled.
        Playlist readPlaylist(Context context) throws IOException {
            setState(StoreState.READING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return null;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist result = new Playlist(json.optString("id", null), json.optString("name", null));
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.artwork = json.optString("artwork", null);
                result.genre = json.optString("genre", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.tags = json.optString("tags", null);
                result.compilationName = json.optString("compilationName", null);
                result.compilationDescription = json.optString("compilationDescription", null);
                result.artistText = json.optString("artistText", null);
                result.artistUrlPath = json.optString("artistUrlPath", null);
                JSONArray tracks = json.optJSONArray("tracks");
                for (int i = 0; tracks != null && i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    result.tracks.add(new AudioItem(track.optString("title", null),
                            track.optString("description", null), track.optString("path", null),
                            track.optString("type", null)));
                }
                setState(StoreState.DONE);
                return result;
            } catch (JSONException e) {
                setState(StoreState.FAILED);
                throw new IOException(e);
            }
        }

        void write(Context context, String fileName) throws IOException {
            setState(StoreState.WRITING);
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("artwork", playlist.artwork);
                json.put("genre", playlist.genre);
                json.put("imageUrl", playlist.imageUrl);
                json.put("tags", playlist.tags);
                json.put("compilationName", playlist.compilationName);
                json.put("compilationDescription", playlist.compilationDescription);
                json.put("artistText", playlist.artistText);
                json.put("artistUrlPath", playlist.artistUrlPath);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("path", item.path).put("type", item.type));
                }
                json.put("tracks", tracks);
                FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                setState(StoreState.DONE);
            } catch (JSONException e) {
                setState(StoreState.FAILED);
                throw new IOException(e);
            }
        }

        // A cancelled store stays cancelled.
        private synchronized void setState(StoreState newState) {
            if (state != StoreState.CANCELLED) {
                state = newState;
            }
        }
    }

    /**
     * Builds a playlist from parallel string arrays, one track per file. The fields that the
     * managers copy onto it are inherited from Playlist, and the expander is the playlist it builds.
     */
    static class PlaylistExpander extends Playlist {
        private enum ExpanderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private volatile ExpanderState expanderState = ExpanderState.PENDING;

        PlaylistExpander(String id, String name) {
            super(id, name);
        }

        boolean isPending() { return expanderState == ExpanderState.PENDING; }

        boolean isRunning() { return expanderState == ExpanderState.RUNNING; }

        boolean isCancelled() { return expanderState == ExpanderState.CANCELLED; }

        synchronized void cancel() {
            expanderState = ExpanderState.CANCELLED;
        }

        // Fails on arrays of unequal length; stops when cancelled.
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!setState(ExpanderState.RUNNING)) {
                return this;
            }
            if (files.length != titles.length || files.length != descriptions.length
                    || files.length != trackTypes.length) {
                setState(ExpanderState.FAILED);
                return this;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
            }
            setState(ExpanderState.DONE);
            return this;
        }

        // The expanded playlist, or null when the expansion did not finish.
        Playlist build() {
            return expanderState == ExpanderState.DONE ? this : null;
        }

        // A cancelled expander stays cancelled; returns false then.
        private synchronized boolean setState(ExpanderState newState) {
            if (expanderState == ExpanderState.CANCELLED) {
                return false;
            }
            expanderState = newState;
            return true;
        }
    }
}
