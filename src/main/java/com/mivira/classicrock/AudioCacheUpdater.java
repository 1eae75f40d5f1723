package com.mivira.classicrock;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

import com.mivira.classicrock.AudioCacheService.Extras;

/**
 * On SET_DOWNLOADED marks Key downloaded at Path in the cache file AudioCacheFilename, which is not
 * the current one, saves that file and replies SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.mivira.classicrock.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.mivira.classicrock.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AudioCacheSaver.startForeground(this, 3);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String fileName = intent.getStringExtra(Extras.AudioCacheFilename);
            String key = intent.getStringExtra(Extras.Key);
            String result = "ERROR";
            try {
                // A map registered under the name is that file's cache in memory, which is saved
                // over the file later, so it is the one to mark.
                AudioCacheMap map = AudioCacheService.findCache(fileName);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    try {
                        map.load(this, fileName);
                    }
                    catch (FileNotFoundException e) {
                        // not saved yet: the file gets just this item
                    }
                }
                map.setComplete(key, true);
                map.setPath(key, intent.getStringExtra(Extras.Path));
                map.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
                map.save(this, fileName);
                result = "SAVED";
            }
            catch (IOException | JSONException e) {
                e.printStackTrace();
            }

            Intent reply = new Intent(BROADCAST + result);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            reply.putExtras(intent.getExtras());
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        }
    }
}
