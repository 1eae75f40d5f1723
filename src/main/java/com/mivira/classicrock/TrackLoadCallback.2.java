package com.mivira.classicrock;

/**
 * Forwards loaded track data to the player and records the item id for progress values -3 and -1;
 * any other value, negative or not, is ignored.
 */
final class TrackLoadCallback implements ProgressListener.Listener{
        final Audioplayer_1591153714_a5c51b1671 audioplayer;
        final AudioItem item;

        TrackLoadCallback(final Audioplayer_1591153714_a5c51b1671 audioplayer, final AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public final void onTrackLoaded(TrackData trackData) {
            audioplayer.setForcedTrack(item, trackData);
        }

        @Override
        public final void onProgress(String itemId, int pct) {
            if (pct == -3 || pct == -1) {
                audioplayer.failedItemId = itemId;
            }
		}
	}
