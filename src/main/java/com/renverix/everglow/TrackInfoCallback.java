package com.renverix.everglow;

/**
 * Receives the tags read from a track, or null when it has none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
