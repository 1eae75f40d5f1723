package com.mivira.classicrock;

/**
 * The tags read from a track's cached file; a tag the file lacks is "".
 */
public class TrackDetails {
    public final String artist;
    public final String album;
    public final String year;

    public TrackDetails(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
