package com.mivira.classicrock;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.mivira.classicrock.AudioCacheService.Extras;

/**
 * Downloads one file at a time into a temp file beside ToPath and renames it to ToPath when
 * complete. Every step is reported as a local broadcast carrying FromUri and AudioCacheFilename.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.mivira.classicrock.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.mivira.classicrock.FileDownloader.broadcast.";

    // URIs whose download is to stop: added on the main thread, read by the worker thread.
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This runs on the main thread, while queued intents reach onHandleIntent only after the
     * current one finishes. Handling cancel here lets it stop the download already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(Extras.FromUri);
            if (fromUri != null) {
                cancelled.add(fromUri);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // The downloads queued before this cancel are over, so a later one may run.
                cancelled.remove(intent.getStringExtra(Extras.FromUri));
            }
            else {
                download(intent);
            }
        }
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra(Extras.FromUri);
        String toPath = request.getStringExtra(Extras.ToPath);
        File temp = new File(toPath + AudioCacheMap.TEMP_SUFFIX);

        Intent downloading = reply("DOWNLOADING", request);
        downloading.putExtra(Extras.ToPath, toPath);
        broadcastManager.sendBroadcast(downloading);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            String accept = request.getStringExtra(Extras.AcceptHeader);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(Extras.UnacceptableMimeTypes);
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                sendError(request, "Unacceptable MIME type " + type);
                return;
            }

            long total = connection.getContentLength();
            long progress = 0;
            int lastPercent = -1;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1 && !cancelled.contains(fromUri)) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // One broadcast per percent, or just the first one when the size is unknown.
                    int percent = total > 0 ? (int)(progress * 100 / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        Intent intent = reply("PROGRESS", request);
                        intent.putExtra(Extras.ProgressBytes, progress);
                        intent.putExtra(Extras.TotalBytes, total);
                        intent.putExtra(Extras.ToPath, toPath);
                        broadcastManager.sendBroadcast(intent);
                    }
                }
            }
            finally {
                out.close();
                in.close();
            }

            if (cancelled.contains(fromUri)) {
                temp.delete();
                broadcastManager.sendBroadcast(reply("CANCELLED", request));
            }
            else {
                if (!temp.renameTo(new File(toPath))) {
                    throw new IOException("Unable to rename " + temp + " to " + toPath);
                }
                Intent intent = reply("DOWNLOADED", request);
                intent.putExtras(request.getExtras());
                broadcastManager.sendBroadcast(intent);
            }
        }
        catch (IOException e) {
            temp.delete();
            sendError(request, e.toString());
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent reply(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.FromUri, request.getStringExtra(Extras.FromUri));
        intent.putExtra(Extras.AudioCacheFilename, request.getStringExtra(Extras.AudioCacheFilename));
        return intent;
    }

    private void sendError(Intent request, String message) {
        Intent intent = reply("ERROR", request);
        intent.putExtra(Extras.ErrorMessage, message);
        broadcastManager.sendBroadcast(intent);
    }
}
