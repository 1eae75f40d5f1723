/*
 * Connects the loading of one AudioItem to the player: loaded track data is passed with that item
 * to setForcedTrack, and status messages may be kept in the player's statusMessage field.
 */
package com.mivira.classicrock;

final class TrackLoadCallback
  implements ProgressListener.Listener
{
  final Audioplayer_1591153714_2c5f0e75fc audioPlayer;
  final AudioItem item;

  TrackLoadCallback(Audioplayer_1591153714_2c5f0e75fc audioPlayer, AudioItem item)
  {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }

  @Override
  public final void onTrackLoaded(TrackData trackData)
  {
    this.audioPlayer.setForcedTrack(this.item, trackData);
  }

  @Override
  public final void onStatusChanged(String message, int code)
  {
    // Only the messages for codes -3 and -1 are kept
    if ((code == -3) || (code == -1))
      this.audioPlayer.statusMessage = message;
  }
}
