package com.solrovio.lagudennycaknanlosdol;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON: to be written. */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.solrovio.lagudennycaknanlosdol.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.solrovio.lagudennycaknanlosdol.AudioService.action.STOP";
    static final String EXTRA_URL = "com.solrovio.lagudennycaknanlosdol.extra.URL";
    static final String EXTRA_TITLE = "com.solrovio.lagudennycaknanlosdol.extra.TITLE";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.solrovio.lagudennycaknanlosdol.extra.AUDIO_CACHE_FILENAME";

    static void onPlaylistLoaded(Playlist playlist) { }
    static void onPlaylistExpanded(Playlist playlist) { }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
