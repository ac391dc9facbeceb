package com.solrovio.lagudennycaknanlosdol;

final class Audioplayer_1592924381_5998b29b32$17 implements InfoCallback
{
  final Audioplayer_1592924381_5998b29b32 outer;
  final AudioItem item;

  Audioplayer_1592924381_5998b29b32$17(Audioplayer_1592924381_5998b29b32 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is taken down before dialog 2 is shown with the collected track fields.
    this.outer.removeDialog(3);
    Audioplayer_1592924381_5998b29b32.access$4500(this.outer);
    this.outer.infoTitle = this.item.title;
    // A null trackInfo still shows the dialog, with empty artist, album and genre instead of stale
    // values from an earlier track.
    if (trackInfo != null)
    {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoGenre = trackInfo.genre;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    Audioplayer_1592924381_5998b29b32.access$4300(this.outer);
    this.outer.trackInfoReady = true;
    Audioplayer_1592924381_5998b29b32.access$4700(this.outer);
    this.outer.showDialog(2);
  }
}
