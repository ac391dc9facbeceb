/*
 * Removes the activity's dialog with id 3 and shows a long toast with unable_to_get_track_info;
 * the target activity is fixed when the runnable is built.
 */
package com.solrovio.lagudennycaknanlosdol;

import android.widget.Toast;

final class Audioplayer_1592924381_5b64b5980f_ErrorRunnable implements Runnable {

    final Audioplayer_1592924381_5b64b5980f activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1592924381_5b64b5980f_ErrorRunnable(Audioplayer_1592924381_5b64b5980f activity) {
        this.activity = activity;
    }
}
