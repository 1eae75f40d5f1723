/*
 * Shows a long toast saying track info could not be obtained, using the player as the Context,
 * after removing dialog 3.
 */
package com.mivira.classicrock;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1591153714_2c5f0e75fc audioPlayer;

  TrackInfoErrorRunnable(Audioplayer_1591153714_2c5f0e75fc audioPlayer)
  {
    this.audioPlayer = audioPlayer;
  }

  @Override
  public final void run()
  {
    this.audioPlayer.removeDialog(3);
    // Dialog 3 is removed first either way.
    Toast.makeText(this.audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
