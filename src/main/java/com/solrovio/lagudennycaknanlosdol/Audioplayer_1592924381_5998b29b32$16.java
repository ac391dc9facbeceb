package com.solrovio.lagudennycaknanlosdol;

final class Audioplayer_1592924381_5998b29b32$16 implements AudioLoader.LoadListener
{
  final Audioplayer_1592924381_5998b29b32 outer;
  final AudioItem item;

  Audioplayer_1592924381_5998b29b32$16(Audioplayer_1592924381_5998b29b32 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(LoadResult result)
  {
    Audioplayer_1592924381_5998b29b32.access$2900(this.outer, this.item, result);
  }
  
  @Override
  public final void onFailed(String message, int code)
  {
    // Only codes -3 and -1 keep the message; other failure codes are dropped without a trace.
    if ((code == -3) || (code == -1)) {
      this.outer.loadErrorMessage = message;
    }
  }
}
