package com.solrovio.lagudennycaknanlosdol;

import android.app.Activity;

/** SKELETON: to be written. */
public class AudioplayerActivity extends Activity {
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackUrl = "";
    boolean infoLoaded;
    String failedThumbnailKey;

    static void hideProgress(AudioplayerActivity activity) { }
    static void updateTrackInfo(AudioplayerActivity activity) { }
    static void updateControls(AudioplayerActivity activity) { }
    static void handleLoadResult(AudioplayerActivity activity, AudioItem item, LoadResult result) { }
}
