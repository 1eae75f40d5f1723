package com.mivira.classicrock;

/**
 * Fills the player's info fields, closes dialog 3 and opens dialog 2. The fields are set before
 * updateTrackInfo and showDialog so the dialog shows this item.
 */
final class TrackInfoCallback implements TrackInfoListener {
        final Audioplayer_1591153714_a5c51b1671 audioplayer;
        final AudioItem item;

        TrackInfoCallback (final Audioplayer_1591153714_a5c51b1671 audioplayer, final AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackDetails trackDetails) {
            audioplayer.removeDialog(3);
            audioplayer.stopProgress();

            audioplayer.infoTitle = item.title;
            // Without details, the fields are blanked so values from an earlier track do not show.
            if (trackDetails != null) {
                audioplayer.infoArtist = trackDetails.artist;
                audioplayer.infoAlbum = trackDetails.album;
                audioplayer.infoYear = trackDetails.year;
            } else {
                audioplayer.infoArtist = "";
                audioplayer.infoAlbum = "";
                audioplayer.infoYear = "";
            }
            audioplayer.infoComment = "";
            audioplayer.infoDescription = item.description;

            audioplayer.updateTrackInfo();
            audioplayer.showingTrackInfo = true;
            audioplayer.clearPendingRequest();
            audioplayer.showDialog(2);
        }
    }
