package com.solrovio.lagudennycaknanlosdol;

/**
 * Receives the tags of a track, on the main thread.
 */
public interface InfoCallback {
    /**
     * The implementations here accept a null trackInfo and show empty tags for it.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
