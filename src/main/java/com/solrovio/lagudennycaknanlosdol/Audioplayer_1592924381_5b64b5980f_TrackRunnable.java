package com.solrovio.lagudennycaknanlosdol;

/**
 * Fallback when no metadata is available: only the item's title and URL are shown.
 */
final class Audioplayer_1592924381_5b64b5980f_TrackRunnable implements Runnable {

    final Audioplayer_1592924381_5b64b5980f this$0;

    final AudioItem item;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        AudioplayerActivity.hideProgress(this$0);
        // Album art is shown before the fields are set here, unlike the metadata path.
        AudioplayerActivity.updateControls(this$0);
        this$0.trackTitle = item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackUrl = item.url;
        AudioplayerActivity.updateTrackInfo(this$0);
        this$0.infoLoaded = true;
        this$0.showDialog(2);
    }

    Audioplayer_1592924381_5b64b5980f_TrackRunnable(Audioplayer_1592924381_5b64b5980f audioplayer_1592924381_5b64b5980f1, AudioItem audioitem) {
        this$0 = audioplayer_1592924381_5b64b5980f1;
        item = audioitem;
    }
}
