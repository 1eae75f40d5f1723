package com.mivira.classicrock;

/**
 * A loaded track: the path of its file in the audio cache.
 */
public class TrackData {
    public final String path;

    public TrackData(String path) {
        this.path = path;
    }
}
