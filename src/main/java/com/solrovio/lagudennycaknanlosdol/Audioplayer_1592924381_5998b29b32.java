/*
 * Fills in the screen-specific hooks of AudioplayerActivity for one player screen. The load
 * intent, manager class, action prefix and current playlist all go through static members of this
 * screen's own PlaylistManager, so the current playlist is kept there rather than in the activity
 * instance. The other overrides return constants, or build a new helper bound to this activity.
 */
package com.solrovio.lagudennycaknanlosdol;

import android.content.Intent;

/**
 * The second player screen: AudioplayerActivity with its own PlaylistManager, arrays and files, and
 * its own load listener, info callback, track runnable and error runnable.
 */
public class Audioplayer_1592924381_5998b29b32 extends AudioplayerActivity {
    @Override
    Intent createPlaylistLoadIntent(String filename) {
        return Audioplayer_1592924381_5998b29b32_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Class<?> getPlaylistManagerClass() {
        return Audioplayer_1592924381_5998b29b32_PlaylistManager.class;
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1592924381_5998b29b32_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1592924381_5998b29b32_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1592924381_5998b29b32_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] getPlaylistArrays() {
        // The ids go in the order files, titles, descriptions, track types, which is the parameter
        // order of PlaylistBuilder.addTracks; entries of the four arrays pair up by index.
        return new int[] {R.array.audioplayer_1592924381_5998b29b32_files, R.array.audioplayer_1592924381_5998b29b32_titles,
                R.array.audioplayer_1592924381_5998b29b32_descriptions, R.array.audioplayer_1592924381_5998b29b32_track_types};
    }

    @Override
    String getPlaylistFileName() {
        // Both file names carry this screen's suffix, so its saved playlist and cache never share
        // a file name with the other screen shown here.
        return "audioplayer_1592924381_5998b29b32.playlist";
    }

    @Override
    String getCacheFileName() {
        return "audioplayer_1592924381_5998b29b32.cache";
    }

    @Override
    AudioLoader.LoadListener createLoadListener(AudioItem item) {
        // Each factory call returns a fresh helper holding this activity and, for all but the
        // error runnable, the given track.
        return new Audioplayer_1592924381_5998b29b32_LoadListener(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1592924381_5998b29b32_InfoCallback(this, item);
    }

    @Override
    Runnable createTrackRunnable(AudioItem item) {
        return new Audioplayer_1592924381_5998b29b32_TrackRunnable(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audioplayer_1592924381_5998b29b32_ErrorRunnable(this);
    }
}
