package com.solrovio.lagudennycaknanlosdol;

final class Audioplayer_1592924381_5998b29b32$18 implements Runnable
{
  final Audioplayer_1592924381_5998b29b32 outer;
  final AudioItem item;

  Audioplayer_1592924381_5998b29b32$18(Audioplayer_1592924381_5998b29b32 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Fallback with no metadata: it takes the same steps as the track info callback, but with
    // every info field empty.
    this.outer.removeDialog(3);
    Audioplayer_1592924381_5998b29b32.access$4500(this.outer);
    Audioplayer_1592924381_5998b29b32.access$4700(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    Audioplayer_1592924381_5998b29b32.access$4300(this.outer);
    this.outer.trackInfoReady = true;
    this.outer.showDialog(2);
  }
}
