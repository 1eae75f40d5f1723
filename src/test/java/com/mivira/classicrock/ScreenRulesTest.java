/*
 * Tests two rules under the screens: how ColumnGridLayoutManager picks its span count from the
 * width it is laid out in, and which codes and callbacks ProgressListener reports for download
 * broadcasts about its own URI. Grids are attached to a bare activity at a set width; the listener
 * is fed broadcasts through LocalBroadcastManager, and its callbacks are written into one list
 * checked in order at the end.
 */
package com.mivira.classicrock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.mivira.classicrock.AudioCacheService.Extras;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules under the screens' jobs: the grid's span choice and ProgressListener's codes. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {
    private static final String DOWNLOADER = "com.mivira.classicrock.FileDownloader.broadcast.";
    private final List<String> heard = new ArrayList<>();
    private RecyclerView grid;

    private int spansOfGrid(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        grid = new RecyclerView(activity);
        // Two spans at the screen width set the column width the grid aims to keep.
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        // Attached before it is laid out: the span count is recomputed after layout.
        activity.setContentView(grid, new ViewGroup.LayoutParams(width, 100));
        shadowOf(Looper.getMainLooper()).idle();
        return ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw600dp-w600dp-h900dp-mdpi")
    public void onATabletTheGridTakesTheSpanCountThatKeepsTheScreensColumnWidth() {
        // The screen's columns are 600 / 2 = 300 wide.
        assertEquals(2, spansOfGrid(600));
        // 900 / 300 = 3 columns.
        assertEquals(3, spansOfGrid(900));
        // Detached and attached again, the grid keeps its span count.
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(3, ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // 1450 / 300 is about 4.8, and the grid takes 5.
        assertEquals(5, spansOfGrid(1450));
        // At sw400dp the grid keeps the 2 it was given even at 900 wide, so the width-based count
        // applies only on a tablet.
        RuntimeEnvironment.setQualifiers("sw400dp-w400dp-h900dp-mdpi");
        assertEquals(2, spansOfGrid(900));
    }

    private ProgressListener listen() {
        // The listener only reports broadcasts about URI "u".
        ProgressListener listener = new ProgressListener("u", new ProgressListener.Listener() {
            @Override
            public void onTrackLoaded(TrackData trackData) {
                heard.add("loaded " + trackData.path);
            }

            @Override
            public void onStatusChanged(String message, int code) {
                heard.add(code + " " + message);
            }

            @Override
            public void onProgress(String itemId, int percent) {
                heard.add(itemId + " " + percent);
            }
        });
        listener.start(RuntimeEnvironment.getApplication());
        return listener;
    }

    private void send(String action, String uri, String extra, Object value) {
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtra(Extras.FromUri, uri);
        if (value instanceof Long) {
            // Progress carries a 200-byte total, so 50 bytes becomes 25 percent.
            intent.putExtra(extra, (Long) value).putExtra(Extras.TotalBytes, 200L);
        } else {
            intent.putExtra(extra, (String) value);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void progressListenerReportsItsUrisDownloadAsCodesUntilItEnds() {
        listen();
        // 50 of 200 bytes is reported as code 25 with a null message and as progress 25.
        send(DOWNLOADER + "PROGRESS", "u", Extras.ProgressBytes, 50L);
        // Another URI's progress is ignored.
        send(DOWNLOADER + "PROGRESS", "other", Extras.ProgressBytes, 100L);
        // An error is code -1 with its message, and progress -1.
        send(DOWNLOADER + "ERROR", "u", Extras.ErrorMessage, "HTTP 500");
        // After the error this listener hears nothing more, so this Downloaded adds nothing.
        send(AudioCacheService.Broadcast.Downloaded, "u", Extras.ToPath, "/late");
        listen();
        // Each later case gets a new listener; a cancel is code -2 with no message.
        send(DOWNLOADER + "CANCELLED", "u", null, null);
        listen();
        // A cached file is reported as loaded with its path and ends the listener, so the
        // Downloaded after it is not heard.
        send(AudioCacheService.Broadcast.AlreadyInCache, "u", Extras.ToPath, "/cached");
        send(AudioCacheService.Broadcast.Downloaded, "u", Extras.ToPath, "/again");
        // stop reports its message and code as a status and as progress, after which later
        // broadcasts are not heard.
        listen().stop(RuntimeEnvironment.getApplication(), "refused", -3);
        send(AudioCacheService.Broadcast.Downloaded, "u", Extras.ToPath, "/late");
        assertEquals(Arrays.asList("25 null", "u 25", "-1 HTTP 500", "u -1", "-2 null", "u -2",
                "loaded /cached", "-3 refused", "u -3"), heard);
    }
}
