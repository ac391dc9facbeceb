/*
 * Runs on the outer object, which serves as the toast's context: it closes dialog 3 and shows a
 * long toast saying the track info could not be obtained.
 */
package com.solrovio.lagudennycaknanlosdol;

import android.widget.Toast;

final class Audioplayer_1592924381_5998b29b32_ErrorRunnable implements Runnable
{
  final Audioplayer_1592924381_5998b29b32 outer;

  Audioplayer_1592924381_5998b29b32_ErrorRunnable(Audioplayer_1592924381_5998b29b32 outer)
  {
    this.outer = outer;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
