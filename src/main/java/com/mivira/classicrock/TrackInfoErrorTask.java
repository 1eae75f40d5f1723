/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivira.classicrock;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
        final Audioplayer_1591153714_a5c51b1671 audioplayer;

        TrackInfoErrorTask (final Audioplayer_1591153714_a5c51b1671 audioplayer) {
            this.audioplayer = audioplayer;
        }

        @Override
        public final void run() {
            audioplayer.removeDialog(3);
            Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
