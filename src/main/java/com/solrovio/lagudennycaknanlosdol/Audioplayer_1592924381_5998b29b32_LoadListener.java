/*
 * Hands a finished load for one item to AudioplayerActivity.handleLoadResult, and keeps the text
 * of some load messages as the outer object's failed thumbnail key.
 */
package com.solrovio.lagudennycaknanlosdol;

final class Audioplayer_1592924381_5998b29b32_LoadListener implements AudioLoader.LoadListener
{
  final Audioplayer_1592924381_5998b29b32 outer;
  final AudioItem item;

  Audioplayer_1592924381_5998b29b32_LoadListener(Audioplayer_1592924381_5998b29b32 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onLoadComplete(LoadResult result)
  {
    AudioplayerActivity.handleLoadResult(this.outer, this.item, result);
  }
  
  @Override
  public final void onLoadMessage(String message, int code)
  {
    // Only codes -3 and -1 store the message; any other code is ignored.
    if ((code == -3) || (code == -1)) {
      this.outer.failedThumbnailKey = message;
    }
  }
}
