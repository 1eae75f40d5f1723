/*
 * An IntentService that writes the map AudioCacheService has registered under the requested file
 * name to that app file. It goes to the foreground as soon as it is created, then handles each
 * request on its worker thread. It answers with a local broadcast of SAVED or ERROR carrying the
 * file name.
 */
package com.mivira.classicrock;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

import com.mivira.classicrock.AudioCacheService.Extras;

/**
 * Saves the map registered under Filename to that app file and replies SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * The outcome word is appended to this prefix to form the reply's action.
     */
    private static final String BROADCAST = "com.mivira.classicrock.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Notification id 2 keeps this service's notification apart from the one AudioCacheUpdater
        // posts with id 3.
        startForeground(this, 2);
    }

    /**
     * A service started through startForegroundService must go to the foreground soon. The
     * channel is the one AudioCacheService creates.
     */
    static void startForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String fileName = intent.getStringExtra(Extras.Filename);
            AudioCacheMap map = AudioCacheService.findCache(fileName);
            // ERROR covers both a name with no registered map and a failed save.
            String result = "ERROR";
            if (map != null) {
                try {
                    // save locks the map, so the written array cannot interleave with changes the
                    // service makes on other threads.
                    map.save(this, fileName);
                    result = "SAVED";
                }
                catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }

            Intent reply = new Intent(BROADCAST + result);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            reply.putExtra(Extras.Filename, fileName);
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        }
    }
}
