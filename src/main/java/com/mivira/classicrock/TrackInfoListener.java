package com.mivira.classicrock;

/**
 * Receives a track's details on the main thread; null when there are none.
 */
interface TrackInfoListener {
    void onTrackInfoLoaded(TrackDetails trackDetails);
}
