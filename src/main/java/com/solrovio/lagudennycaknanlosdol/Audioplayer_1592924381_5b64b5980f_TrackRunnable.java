/*
 * Fills the track fields without any metadata. It removes dialog 3, hides progress and refreshes
 * the controls, then takes the title and URL from the item and clears artist, album, genre and
 * comment before marking info loaded and showing dialog 2. Unlike the info callback, it refreshes
 * the controls before infoLoaded is set.
 */
package com.solrovio.lagudennycaknanlosdol;

final class Audioplayer_1592924381_5b64b5980f_TrackRunnable implements Runnable {

    final Audioplayer_1592924381_5b64b5980f activity;

    final AudioItem item;

    @Override
    public final void run() {
        activity.removeDialog(3);
        AudioplayerActivity.hideProgress(activity);
        AudioplayerActivity.updateControls(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackUrl = item.url;
        AudioplayerActivity.updateTrackInfo(activity);
        activity.infoLoaded = true;
        activity.showDialog(2);
    }

    Audioplayer_1592924381_5b64b5980f_TrackRunnable(Audioplayer_1592924381_5b64b5980f activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
