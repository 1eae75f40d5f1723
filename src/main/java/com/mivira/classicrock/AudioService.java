/*
 * A started, unbound service that plays one MediaPlayer at a time. A PLAY intent gives the track's
 * URL and the file to play. The URL's position in the playlist last handed over by
 * onPlaylistLoaded or onPlaylistExpanded decides where onCompletion carries on, playing each
 * following track from its URL until the list ends or a source fails.
 */
package com.mivira.classicrock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a track's cached file, then the tracks after it in the playlist that the playlist
 * managers handed over last.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {
    static final String ACTION_PLAY = "com.mivira.classicrock.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.mivira.classicrock.AudioService.extra.PATH";
    static final String EXTRA_TRACK = "com.mivira.classicrock.AudioService.extra.TRACK";

    /**
     * Static and volatile because the static setters are called from outside the service instance.
     * Readers copy it once into a local so one pass never mixes two lists.
     */
    private static volatile Playlist playlist;
    private MediaPlayer player;
    /**
     * -1 means the playing track was not found in the playlist, so playback stops when it ends.
     */
    private int trackIndex = -1;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Intent playIntent(Context context, AudioItem item, String filePath) {
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        // The URL only locates the track in the playlist; EXTRA_PATH is what gets played.
        intent.putExtra(EXTRA_TRACK, item.path);
        intent.putExtra(EXTRA_PATH, filePath);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            // The index must be known before play, so that completion continues from this track.
            trackIndex = indexOf(intent.getStringExtra(EXTRA_TRACK));
            play(intent.getStringExtra(EXTRA_PATH));
        }
        // If the system kills the service, it is not restarted with a stale intent.
        return START_NOT_STICKY;
    }

    private int indexOf(String trackPath) {
        Playlist kept = playlist;
        for (int i = 0; kept != null && i < kept.tracks.size(); i++) {
            if (kept.tracks.get(i).path.equals(trackPath)) {
                return i;
            }
        }
        return -1;
    }

    private void play(String source) {
        // Releasing first keeps at most one player alive.
        release();
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(source);
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            release();
            stopSelf();
        }
    }

    // Goes on with the next track of the kept playlist, played from its URL.
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist kept = playlist;
        // With 5 tracks and index 3, track 4 plays next; with index 4, 4 + 1 is not below 5, so
        // the service stops.
        if (trackIndex >= 0 && kept != null && trackIndex + 1 < kept.tracks.size()) {
            trackIndex++;
            play(kept.tracks.get(trackIndex).path);
        } else {
            release();
            stopSelf();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
