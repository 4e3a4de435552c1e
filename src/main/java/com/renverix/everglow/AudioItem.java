package com.renverix.everglow;

/**
 * One track of a playlist: where it is (url or file path), its title and description, and its
 * type ("stream" or "file").
 */
public class AudioItem {
    public String path;
    public String title;
    public String description;
    public String type;

    public AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
