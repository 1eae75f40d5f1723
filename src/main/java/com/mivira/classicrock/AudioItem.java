package com.mivira.classicrock;

/**
 * One track of a playlist. The path is the track's URL, which also serves as its id.
 */
public class AudioItem {
    public String title;
    public String description;
    public String path;
    public String type;

    public AudioItem(String title, String description, String path, String type) {
        this.title = title;
        this.description = description;
        this.path = path;
        this.type = type;
    }
}
