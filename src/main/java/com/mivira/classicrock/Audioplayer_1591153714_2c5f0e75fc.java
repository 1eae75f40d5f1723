package com.mivira.classicrock;

import android.content.Intent;

/**
 * The a5c51b1671 screen's flow with this build's playlist manager, info fields and callbacks.
 * Inside this subclass the simple names TrackInfoCallback and TrackLoadCallback mean the nested
 * classes of the a5c51b1671 screen, so this build's top-level ones are named in full.
 */
public class Audioplayer_1591153714_2c5f0e75fc extends Audioplayer_1591153714_a5c51b1671 {
    // Written by this build's track-info callbacks; updateTrackInfo turns them into dialog 2's text.
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoComment, trackInfoPath;
    // The message of a failed or refused download (com.mivira.classicrock.TrackLoadCallback).
    String statusMessage;

    @Override
    Intent loadIntent() {
        return Audioplayer_1591153714_2c5f0e75fc_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1591153714_2c5f0e75fc_PlaylistManager.getActionPrefix();
    }

    @Override
    void setPlaylist(Playlist base) {
        Audioplayer_1591153714_2c5f0e75fc_PlaylistManager.setCurrentPlaylist(base);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1591153714_2c5f0e75fc_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    ProgressListener.Listener newTrackLoadCallback(AudioItem item) {
        return new com.mivira.classicrock.TrackLoadCallback(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoCallback(AudioItem item) {
        return new com.mivira.classicrock.TrackInfoCallback(this, item);
    }

    @Override
    Runnable newUncachedInfoTask(AudioItem item) {
        return new TrackDialogRunnable(this, item);
    }

    @Override
    Runnable newInfoErrorTask() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    String statusText() {
        return statusMessage;
    }

    @Override
    void updateTrackInfo() {
        trackInfoText = infoText(R.array.track_info_path_labels, trackInfoTitle, trackInfoArtist,
                trackInfoAlbum, trackInfoYear, trackInfoComment, trackInfoPath);
    }
}
