/*
 * Does what AudioplayerInfoCallback does with a null TrackInfo: it sets the title and URL from the
 * item and leaves the other fields blank. The one difference is that updateControls runs before
 * the fields are set and before infoLoaded becomes true.
 */
package com.solrovio.lagudennycaknanlosdol;

final class AudioplayerTrackRunnable implements Runnable {
	final AudioplayerActivity activity;

	final AudioItem item;

	AudioplayerTrackRunnable(AudioplayerActivity audioplayerParam, AudioItem audioItemParam) {
		this.activity = audioplayerParam;
		this.item = audioItemParam;
	}


	@Override
	public final void run() {
		this.activity.removeDialog(3);
		AudioplayerActivity.hideProgress(this.activity);
		AudioplayerActivity.updateControls(this.activity);
		this.activity.trackTitle = this.item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackGenre = "";
		this.activity.trackComment = "";
		this.activity.trackUrl = this.item.url;
		AudioplayerActivity.updateTrackInfo(this.activity);
		this.activity.infoLoaded = true;
		this.activity.showDialog(2);
	}
}
