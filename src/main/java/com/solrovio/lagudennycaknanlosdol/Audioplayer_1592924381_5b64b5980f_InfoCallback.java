package com.solrovio.lagudennycaknanlosdol;

/**
 * Fills the track fields from the metadata, then shows dialog 2.
 */
final class Audioplayer_1592924381_5b64b5980f_InfoCallback implements InfoCallback {

    final Audioplayer_1592924381_5b64b5980f this$0;

    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        this$0.removeDialog(3);
        AudioplayerActivity.hideProgress(this$0);
        this$0.trackTitle = item.title;
        // With null metadata the fields are set to empty strings rather than null, so the display
        // code never gets null.
        if (metadata != null) {
            this$0.trackArtist = metadata.artist;
            this$0.trackAlbum = metadata.album;
            this$0.trackGenre = metadata.genre;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackUrl = item.url;
        AudioplayerActivity.updateTrackInfo(this$0);
        this$0.infoLoaded = true;
        AudioplayerActivity.updateControls(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_1592924381_5b64b5980f_InfoCallback(Audioplayer_1592924381_5b64b5980f audioplayer_1592924381_5b64b5980f1, AudioItem audioitem) {
        this$0 = audioplayer_1592924381_5b64b5980f1;
        item = audioitem;
    }
}
