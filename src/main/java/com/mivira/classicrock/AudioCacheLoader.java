/*
 * Runs on the IntentService worker thread, one request at a time. It reads the named app file into
 * a fresh AudioCacheMap sized by AudioCacheService.defaultCacheSize() and registers that map under
 * the file name. It then sends a local broadcast whose action is BROADCAST plus the outcome,
 * carrying the file name and the MergeAndDelete flag.
 */
package com.mivira.classicrock;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

import com.mivira.classicrock.AudioCacheService.Extras;

/**
 * Loads the app file Filename into a new map, registers it under that name and replies LOADED,
 * FILE_NOT_FOUND or ERROR, with MergeAndDelete echoed.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.mivira.classicrock.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String fileName = intent.getStringExtra(Extras.Filename);
            String result;
            try {
                // No delete listener is given, so entries evicted while loading past the size
                // limit still have their files deleted, but nobody is told.
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                map.load(this, fileName);
                // Reached only when load finished without throwing, so a failed read never
                // registers a half-filled map.
                AudioCacheService.registerCache(fileName, map);
                result = "LOADED";
            }
            catch (FileNotFoundException e) {
                // A missing file is an expected case and gets no stack trace.
                result = "FILE_NOT_FOUND";
            }
            catch (IOException | JSONException e) {
                e.printStackTrace();
                result = "ERROR";
            }

            // Receivers filter on the full action, for example BROADCAST + "LOADED"; the Filename
            // extra lets them match the reply to their request.
            Intent reply = new Intent(BROADCAST + result);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            reply.putExtra(Extras.Filename, fileName);
            // Passed back unchanged, and false when the request did not carry it.
            reply.putExtra(Extras.MergeAndDelete, intent.getBooleanExtra(Extras.MergeAndDelete, false));
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        }
    }
}
