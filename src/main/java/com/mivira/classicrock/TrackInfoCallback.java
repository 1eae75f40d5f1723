/*
 * Receives loaded track details for one item and shows them in the player's track info dialog,
 * taking the title and path from the item and the artist, album and year from the details, or
 * blanks when the details are null. It follows the same steps as TrackDialogRunnable, except that
 * the pending request is cleared after the fields are updated rather than before.
 */
package com.mivira.classicrock;

final class TrackInfoCallback
  implements TrackInfoListener
{
  final Audioplayer_1591153714_2c5f0e75fc audioPlayer;
  final AudioItem item;

  TrackInfoCallback(Audioplayer_1591153714_2c5f0e75fc audioPlayer, AudioItem item)
  {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackDetails trackDetails)
  {
    this.audioPlayer.removeDialog(3);
    this.audioPlayer.stopProgress();
    this.audioPlayer.trackInfoTitle = this.item.title;
    if (trackDetails != null)
    {
      this.audioPlayer.trackInfoArtist = trackDetails.artist;
      this.audioPlayer.trackInfoAlbum = trackDetails.album;
      this.audioPlayer.trackInfoYear = trackDetails.year;
    }
    else
    {
      this.audioPlayer.trackInfoArtist = "";
      this.audioPlayer.trackInfoAlbum = "";
      this.audioPlayer.trackInfoYear = "";
    }
    this.audioPlayer.trackInfoComment = "";
    this.audioPlayer.trackInfoPath = this.item.path;
    this.audioPlayer.updateTrackInfo();
    this.audioPlayer.showingTrackInfo = true;
    this.audioPlayer.clearPendingRequest();
    this.audioPlayer.showDialog(2);
  }
}
