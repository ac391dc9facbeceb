/*
 * Supplies AudioplayerActivity with the hooks of one player screen. Playlist loading, the manager
 * class, the action prefix and getting or setting the current playlist are delegated to static
 * members of this screen's PlaylistManager, so the playlist is held there rather than by this
 * activity object. The remaining overrides return fixed ids and file names, or create a helper
 * tied to this activity.
 */
package com.solrovio.lagudennycaknanlosdol;

import android.content.Intent;

/**
 * The third player screen: AudioplayerActivity with its own PlaylistManager, arrays and files, and
 * its own load listener, info callback, track runnable and error runnable.
 */
public class Audioplayer_1592924381_5b64b5980f extends AudioplayerActivity {
    @Override
    Intent createPlaylistLoadIntent(String filename) {
        return Audioplayer_1592924381_5b64b5980f_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Class<?> getPlaylistManagerClass() {
        return Audioplayer_1592924381_5b64b5980f_PlaylistManager.class;
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1592924381_5b64b5980f_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1592924381_5b64b5980f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1592924381_5b64b5980f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] getPlaylistArrays() {
        // Order matters: files, titles, descriptions, track types, matching
        // PlaylistBuilder.addTracks, with the arrays read in parallel by index.
        return new int[] {R.array.audioplayer_1592924381_5b64b5980f_files, R.array.audioplayer_1592924381_5b64b5980f_titles,
                R.array.audioplayer_1592924381_5b64b5980f_descriptions, R.array.audioplayer_1592924381_5b64b5980f_track_types};
    }

    @Override
    String getPlaylistFileName() {
        // The suffix in both names keeps this screen's playlist and cache files distinct from
        // those of the other screen shown here.
        return "audioplayer_1592924381_5b64b5980f.playlist";
    }

    @Override
    String getCacheFileName() {
        return "audioplayer_1592924381_5b64b5980f.cache";
    }

    @Override
    AudioLoader.LoadListener createLoadListener(AudioItem item) {
        // Every call creates a new helper bound to this activity and, except for the error
        // runnable, to the track passed in.
        return new Audioplayer_1592924381_5b64b5980f_LoadListener(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1592924381_5b64b5980f_InfoCallback(this, item);
    }

    @Override
    Runnable createTrackRunnable(AudioItem item) {
        return new Audioplayer_1592924381_5b64b5980f_TrackRunnable(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audioplayer_1592924381_5b64b5980f_ErrorRunnable(this);
    }
}
