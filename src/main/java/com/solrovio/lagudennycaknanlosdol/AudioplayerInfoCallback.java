/*
 * Takes the TrackInfo for one AudioItem. It dismisses dialog 3 and the progress indicator, then
 * copies the item's title and URL and the info's artist, album and genre into the activity, using
 * blanks when the info is null; the comment is always blank. Finally it refreshes the track
 * display, marks the info loaded, updates the controls and shows dialog 2.
 */
package com.solrovio.lagudennycaknanlosdol;

final class AudioplayerInfoCallback implements InfoCallback {
	final AudioplayerActivity activity;

	final AudioItem item;

	AudioplayerInfoCallback(AudioplayerActivity audioplayerParam, AudioItem audioItemParam) {
		this.activity = audioplayerParam;
		this.item = audioItemParam;
	}


	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		AudioplayerActivity.hideProgress(this.activity);
		this.activity.trackTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackArtist = trackInfo.artist;
			this.activity.trackAlbum = trackInfo.album;
			this.activity.trackGenre = trackInfo.genre;
		} else {
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackGenre = "";
		}
		this.activity.trackComment = "";
		this.activity.trackUrl = this.item.url;
		AudioplayerActivity.updateTrackInfo(this.activity);
		this.activity.infoLoaded = true;
		AudioplayerActivity.updateControls(this.activity);
		this.activity.showDialog(2);
	}
}
