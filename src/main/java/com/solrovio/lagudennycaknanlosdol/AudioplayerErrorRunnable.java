/*
 * Removes the activity's dialog 3, then shows a long toast saying the track information could not
 * be obtained.
 */
package com.solrovio.lagudennycaknanlosdol;

import android.widget.Toast;

final class AudioplayerErrorRunnable implements Runnable {
	final AudioplayerActivity activity;

	AudioplayerErrorRunnable(AudioplayerActivity audioplayerParam) {
		this.activity = audioplayerParam;
	}


	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
