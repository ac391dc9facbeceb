/*
 * Relays load results for one AudioItem to AudioplayerActivity.handleLoadResult. For messages it
 * acts on only two codes: -3 and -1 both store the message as the activity's failedThumbnailKey,
 * and every other code is ignored.
 */
package com.solrovio.lagudennycaknanlosdol;

final class Audioplayer_1592924381_5b64b5980f_LoadListener implements AudioLoader.LoadListener {

    final Audioplayer_1592924381_5b64b5980f activity;

    final AudioItem item;

    @Override
    public final void onLoadComplete(LoadResult result) {
        AudioplayerActivity.handleLoadResult(activity, item, result);
    }

    @Override
    public final void onLoadMessage(String message, int code) {
        if (code == -3) {
            activity.failedThumbnailKey = message;
            return;
        }
        if (code == -1) {
            activity.failedThumbnailKey = message;
        }
    }

    Audioplayer_1592924381_5b64b5980f_LoadListener(Audioplayer_1592924381_5b64b5980f activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
