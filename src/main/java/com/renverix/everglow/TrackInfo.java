/*
 * Holds the artist, album and genre tags of one track as public, mutable fields, passed on through
 * TrackInfoCallback.
 */
package com.renverix.everglow;

/**
 * Tags read from an audio file.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
