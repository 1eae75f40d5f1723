package com.mivira.classicrock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mivira.classicrock.AudioCacheService.Extras;

/**
 * Follows the download of one URI through the audio cache's and the downloader's local
 * broadcasts. The file's path goes to onTrackLoaded on DOWNLOADED or ALREADY_IN_CACHE; any other
 * news goes to both onStatusChanged and onProgress as a code: the percent done on PROGRESS, -1 on
 * ERROR, -2 on CANCELLED and -3 when the download was refused.
 */
public class ProgressListener extends BroadcastReceiver {
    private static final String DOWNLOADER = "com.mivira.classicrock.FileDownloader.broadcast.";

    public interface Listener {
        void onTrackLoaded(TrackData trackData);

        default void onStatusChanged(String message, int code) {
        }

        // The item id is the track's URL.
        default void onProgress(String itemId, int percent) {
        }
    }

    private final String uri;
    private final Listener listener;

    ProgressListener(String uri, Listener listener) {
        this.uri = uri;
        this.listener = listener;
    }

    void start(Context context) {
        IntentFilter filter = new IntentFilter(AudioCacheService.Broadcast.Downloaded);
        filter.addAction(AudioCacheService.Broadcast.AlreadyInCache);
        filter.addAction(DOWNLOADER + "PROGRESS");
        filter.addAction(DOWNLOADER + "ERROR");
        filter.addAction(DOWNLOADER + "CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    // Ends the watch with a last report.
    void stop(Context context, String message, int code) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        report(message, code);
    }

    void report(String message, int code) {
        listener.onStatusChanged(message, code);
        listener.onProgress(uri, code);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!uri.equals(intent.getStringExtra(Extras.FromUri))) {
            return;
        }
        if ((DOWNLOADER + "PROGRESS").equals(action)) {
            long total = intent.getLongExtra(Extras.TotalBytes, 0L);
            if (total > 0) {
                report(null, (int) (intent.getLongExtra(Extras.ProgressBytes, 0L) * 100 / total));
            }
        } else if ((DOWNLOADER + "ERROR").equals(action)) {
            stop(context, intent.getStringExtra(Extras.ErrorMessage), -1);
        } else if ((DOWNLOADER + "CANCELLED").equals(action)) {
            stop(context, null, -2);
        } else {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            listener.onTrackLoaded(new TrackData(intent.getStringExtra(Extras.ToPath)));
        }
    }
}
