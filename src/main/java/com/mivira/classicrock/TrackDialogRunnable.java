/*
 * Shows the track info dialog for an item using only its title and path, with artist, album, year
 * and comment blanked: it removes dialog 3, stops progress, clears the pending request, fills the
 * player's fields, calls updateTrackInfo, sets showingTrackInfo and shows dialog 2.
 */
package com.mivira.classicrock;

final class TrackDialogRunnable
  implements Runnable
{
  final Audioplayer_1591153714_2c5f0e75fc audioPlayer;
  final AudioItem item;

  TrackDialogRunnable(Audioplayer_1591153714_2c5f0e75fc audioPlayer, AudioItem item)
  {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audioPlayer.removeDialog(3);
    this.audioPlayer.stopProgress();
    this.audioPlayer.clearPendingRequest();
    this.audioPlayer.trackInfoTitle = this.item.title;
    this.audioPlayer.trackInfoArtist = "";
    this.audioPlayer.trackInfoAlbum = "";
    this.audioPlayer.trackInfoYear = "";
    this.audioPlayer.trackInfoComment = "";
    this.audioPlayer.trackInfoPath = this.item.path;
    this.audioPlayer.updateTrackInfo();
    this.audioPlayer.showingTrackInfo = true;
    this.audioPlayer.showDialog(2);
  }
}
