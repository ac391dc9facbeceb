/*
 * Receives the looked-up track info for one item, copies it into the outer object's track fields,
 * refreshes the track display and controls, and opens dialog 2. Title and URL always come from the
 * item, never from the info.
 */
package com.solrovio.lagudennycaknanlosdol;

final class Audioplayer_1592924381_5998b29b32_InfoCallback implements InfoCallback
{
  final Audioplayer_1592924381_5998b29b32 outer;
  final AudioItem item;

  Audioplayer_1592924381_5998b29b32_InfoCallback(Audioplayer_1592924381_5998b29b32 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    AudioplayerActivity.hideProgress(this.outer);
    this.outer.trackTitle = this.item.title;
    // On null info, artist, album and genre become empty strings rather than keeping the previous
    // track's values.
    if (trackInfo != null)
    {
      this.outer.trackArtist = trackInfo.artist;
      this.outer.trackAlbum = trackInfo.album;
      this.outer.trackGenre = trackInfo.genre;
    }
    else
    {
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackGenre = "";
    }
    this.outer.trackComment = "";
    this.outer.trackUrl = this.item.url;
    AudioplayerActivity.updateTrackInfo(this.outer);
    this.outer.infoLoaded = true;
    AudioplayerActivity.updateControls(this.outer);
    this.outer.showDialog(2);
  }
}
