/*
 * Receives track metadata for one AudioItem and fills the activity's track fields: title and URL
 * always come from the item, while artist, album and genre come from the metadata, or are empty
 * strings when it is null. The comment is always cleared. It then marks info as loaded, refreshes
 * the controls and shows dialog 2 after removing dialog 3.
 */
package com.solrovio.lagudennycaknanlosdol;

final class Audioplayer_1592924381_5b64b5980f_InfoCallback implements InfoCallback {

    final Audioplayer_1592924381_5b64b5980f activity;

    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        activity.removeDialog(3);
        AudioplayerActivity.hideProgress(activity);
        activity.trackTitle = item.title;
        if (metadata != null) {
            activity.trackArtist = metadata.artist;
            activity.trackAlbum = metadata.album;
            activity.trackGenre = metadata.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackUrl = item.url;
        AudioplayerActivity.updateTrackInfo(activity);
        activity.infoLoaded = true;
        AudioplayerActivity.updateControls(activity);
        activity.showDialog(2);
    }

    Audioplayer_1592924381_5b64b5980f_InfoCallback(Audioplayer_1592924381_5b64b5980f activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
