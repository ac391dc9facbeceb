/*
 * Passes the load result for one AudioItem to AudioplayerActivity.handleLoadResult. For message
 * codes -3 or -1 it stores the thumbnail key in failedThumbnailKey, so a later such message
 * replaces an earlier key.
 */
package com.solrovio.lagudennycaknanlosdol;

final class AudioplayerLoadListener implements AudioLoader.LoadListener {
	final AudioplayerActivity activity;

	final AudioItem item;

	AudioplayerLoadListener(AudioplayerActivity audioplayerParam, AudioItem audioItemParam) {
		this.activity = audioplayerParam;
		this.item = audioItemParam;
	}


	@Override
	public final void onLoadComplete(final LoadResult loadResult) {
		AudioplayerActivity.handleLoadResult(this.activity, this.item, loadResult);
	}


	@Override
	public final void onLoadMessage(final String thumbnailMapKey, final int handlerDownloadMessage) {

		// Remember the key of a failed download
		if ((handlerDownloadMessage == -3)
				|| (handlerDownloadMessage == -1)
				) {
			activity.failedThumbnailKey = thumbnailMapKey;
		}
	}
}
