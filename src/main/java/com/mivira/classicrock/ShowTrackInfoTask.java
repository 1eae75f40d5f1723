/*
 * Runnable that closes dialog 3, stops progress and clears the pending request, then opens dialog
 * 2 showing the item's title and description.
 */
package com.mivira.classicrock;

final class ShowTrackInfoTask implements Runnable {
        final Audioplayer_1591153714_a5c51b1671 audioplayer;
        final AudioItem item;

        ShowTrackInfoTask (final Audioplayer_1591153714_a5c51b1671 audioplayer, final AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
         }

        @Override
        public final void run() {
            audioplayer.removeDialog(3);
            audioplayer.stopProgress();
            audioplayer.clearPendingRequest();

            // Only title and description come from the item; the other fields are blanked so an
            // earlier track's values are not shown.
            audioplayer.infoTitle = item.title;
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoYear = "";
            audioplayer.infoComment  = "";
            audioplayer.infoDescription = item.description;

            // The fields are set before updateTrackInfo and showDialog so the dialog displays
            // them.
            audioplayer.updateTrackInfo();
            audioplayer.showingTrackInfo = true;
            audioplayer.showDialog(2);
        }
    }
