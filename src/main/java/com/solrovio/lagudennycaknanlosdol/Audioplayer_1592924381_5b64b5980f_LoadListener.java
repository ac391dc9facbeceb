package com.solrovio.lagudennycaknanlosdol;

/**
 * Sends loaded track info to the activity; errors are recorded, not shown.
 */
final class Audioplayer_1592924381_5b64b5980f_LoadListener implements AudioLoader.LoadListener {

    final Audioplayer_1592924381_5b64b5980f this$0;

    final AudioItem item;

    @Override
    public final void onLoadComplete(LoadResult info) {
        AudioplayerActivity.handleLoadResult(this$0, item, info);
    }

    @Override
    public final void onLoadMessage(String s, int i) {
        // Codes -3 and -1 both store the message; any other code is ignored.
        if (i == -3) {
            this$0.failedThumbnailKey = s;
            return;
        }
        if (i == -1) {
            this$0.failedThumbnailKey = s;
        }
    }

    Audioplayer_1592924381_5b64b5980f_LoadListener(Audioplayer_1592924381_5b64b5980f audioplayer_1592924381_5b64b5980f, AudioItem audioitem) {
        this$0 = audioplayer_1592924381_5b64b5980f;
        item = audioitem;
    }
}
