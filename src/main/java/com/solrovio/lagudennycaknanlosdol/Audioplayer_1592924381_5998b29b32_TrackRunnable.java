/*
 * Shows an item's track details without any looked-up info: it closes dialog 3, hides progress,
 * fills only the title and URL from the item, and opens dialog 2.
 */
package com.solrovio.lagudennycaknanlosdol;

final class Audioplayer_1592924381_5998b29b32_TrackRunnable implements Runnable
{
  final Audioplayer_1592924381_5998b29b32 outer;
  final AudioItem item;

  Audioplayer_1592924381_5998b29b32_TrackRunnable(Audioplayer_1592924381_5998b29b32 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    AudioplayerActivity.hideProgress(this.outer);
    AudioplayerActivity.updateControls(this.outer);
    this.outer.trackTitle = this.item.title;
    // Artist, album, genre and comment are cleared so no values from an earlier track remain.
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackGenre = "";
    this.outer.trackComment = "";
    this.outer.trackUrl = this.item.url;
    AudioplayerActivity.updateTrackInfo(this.outer);
    this.outer.infoLoaded = true;
    this.outer.showDialog(2);
  }
}
