/*
 * Runs the two player screens through a user's steps: first launch and relaunch, tapping a track,
 * a failed download, long-press info with and without tags, an unreadable file, and the grid's
 * column count on a tablet. A local HTTP server serves /one.wav and answers 404 for anything else,
 * the shadow media player records what is played, and ScreenHost runs the services the screen
 * starts. Launched activities are kept so teardown can destroy them.
 */
package com.mivira.classicrock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Both player screens, driven as a user drives them; the test does the host's part. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * The bytes the server returns for /one.wav; the download test compares the cached file
     * against them.
     */
    private static final byte[] WAV = "RIFF-placeholder".getBytes();

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The first column is only the test name shown by the runner; the second is the activity
        // under test.
        return Arrays.asList(new Object[][] {
            {Audioplayer_1591153714_a5c51b1671.class.getSimpleName(), Audioplayer_1591153714_a5c51b1671.class},
            {Audioplayer_1591153714_2c5f0e75fc.class.getSimpleName(), Audioplayer_1591153714_2c5f0e75fc.class}});
    }

    private final Class<? extends Activity> screen;
    private final boolean showsPath;
    private final ScreenHost host = new ScreenHost();
    private final List<DataSource> played = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private HttpServer server;
    private String url;

    public PlayerScreenTest(String name, Class<? extends Activity> screen) {
        this.screen = screen;
        // Only this screen's info dialog ends with the track's path, and its failed download shows
        // the HTTP status; the other screen shows the description and a "Could not download" line.
        this.showsPath = screen == Audioplayer_1591153714_2c5f0e75fc.class;
    }

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/one.wav");
            // A length of -1 sends the 404 with no body; the found file gets its exact length.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? WAV.length : -1);
            exchange.getResponseBody().write(found ? WAV : new byte[0]);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/one.wav";
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    @After
    public void stop() {
        // Unregisters the screens' receivers from LocalBroadcastManager, which outlives the test.
        for (ActivityController<? extends Activity> controller : started) {
            controller.pause().stop().destroy();
        }
        server.stop(0);
        // Clears the property ScreenHost's constructor sets, so later test classes get
        // Robolectric's default service binding.
        System.clearProperty("robolectric.bindRealServices");
    }

    private View launch() throws Exception {
        // setup() runs create, start and resume and makes the window visible, so the decor view
        // holds the laid-out screen.
        started.add(Robolectric.buildActivity(screen).setup());
        View root = started.get(started.size() - 1).get().getWindow().getDecorView();
        // Running the queued services here lets the playlist the screen requested reach it before
        // any assertion.
        host.runServices();
        return root;
    }

    // Starts the screen on a saved playlist of one track at the given URL.
    private View launchWith(String trackUrl) throws Exception {
        Playlist playlist = new Playlist("test", "Test");
        playlist.tracks.add(new AudioItem("Song", "About the song", trackUrl, "audio/wav"));
        // Saved under the file name the screen loads, so the launch shows this one-track playlist
        // instead of expanding the built-in one.
        new Playlist.PlaylistStore(playlist).write(host.app, "playlist.json");
        return launch();
    }

    private static View track(View root) {
        // The first child of the first RecyclerView is the first track's tile.
        return ScreenHost.find(root, RecyclerView.class).get(0).getChildAt(0);
    }

    private View tapped() throws Exception {
        View root = launchWith(url);
        track(root).performClick();
        // The tap's services, and those they start, run here, so the download and the play request
        // are done on return.
        host.runServices();
        return root;
    }

    private List<String> actions(String service) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : host.ran) {
            // Matching the end of the short class name lets one suffix pick the screen's manager
            // service.
            if (intent.getComponent().getShortClassName().endsWith(service)) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 500 x 10 ms = 5 s, idling the main looper each round so work posted back
        // from other threads runs; on timeout it returns quietly and the following assertion
        // fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String longPressInfo(View root) throws Exception {
        track(root).performLongClick();
        // A progress dialog is shown while the track is read; once the latest dialog is something
        // else, it is the info AlertDialog.
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private String lastInfoLine(String trackUrl) {
        return showsPath ? "Path: " + trackUrl : "Description: About the song";
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndTheNextStartLoadsIt() throws Exception {
        String manager = "com.mivira.classicrock." + screen.getSimpleName() + ".PlaylistManager.action.";
        // The empty status line comes first, then the three track titles and the playlist title.
        List<String> shown = Arrays.asList("", "Track One", "Track Two", "Track Three", "Classic Rock");
        assertEquals(shown, ScreenHost.texts(launch()));
        // With no saved file the screen first asks to load, then to expand, and the expand leaves
        // playlist.json written.
        assertEquals(Arrays.asList(manager + "LOAD", manager + "EXPAND"), actions("PlaylistManager"));
        assertTrue(host.app.getFileStreamPath("playlist.json").length() > 0);

        // Cleared so the second launch's requests are checked alone; with the file present only
        // LOAD is expected.
        host.ran.clear();
        assertEquals(shown, ScreenHost.texts(launch()));
        assertEquals(Arrays.asList(manager + "LOAD"), actions("PlaylistManager"));
    }

    @Test
    public void tapDownloadsTheTrackIntoTheCacheAndAudioServicePlaysIt() throws Exception {
        tapped();
        // A new AudioCacheMap gives the path for this URL, which the download is expected to have
        // written.
        String cached = new AudioCacheMap(1, null).getFilePath(url);
        assertArrayEquals(WAV, Files.readAllBytes(Paths.get(cached)));
        assertEquals(Arrays.asList("com.mivira.classicrock.AudioService.action.PLAY"), actions("AudioService"));
        assertEquals(Arrays.asList(DataSource.toDataSource(cached)), played);
    }

    @Test
    public void failedDownloadShowsInTheStatusLine() throws Exception {
        String missing = url.replace("one", "missing");
        View root = launchWith(missing);
        track(root).performClick();
        host.runServices();
        // The status line is the first text on the screen.
        assertEquals(showsPath ? "HTTP 404 Not Found" : "Could not download " + missing, ScreenHost.texts(root).get(0));
        // Nothing reaches the player after a failed download.
        assertEquals(Arrays.asList(), played);
    }

    @Test
    public void longPressOnACachedTrackShowsItsTags() throws Exception {
        View root = tapped();
        // Tags are attached to the source that was played, the cached file, so only a cached track
        // has them.
        ShadowMediaMetadataRetriever.addMetadata(played.get(0), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(played.get(0), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        ShadowMediaMetadataRetriever.addMetadata(played.get(0), MediaMetadataRetriever.METADATA_KEY_YEAR, "1971");
        assertEquals("Title: Song\nArtist: The Band\nAlbum: Live\nYear: 1971\n" + lastInfoLine(url), longPressInfo(root));
    }

    @Test
    public void longPressOnAnUncachedTrackShowsItWithoutTags() throws Exception {
        // /two.wav was never downloaded, so the dialog has only the title and the last line.
        String other = url.replace("one", "two");
        assertEquals("Title: Song\n" + lastInfoLine(other), longPressInfo(launchWith(other)));
    }

    @Test
    public void failedReadShowsTheToast() throws Exception {
        View root = tapped();
        // Reading this source now throws, which the screen reports by a toast instead of the
        // dialog.
        ShadowMediaMetadataRetriever.addException(played.get(0), new IllegalArgumentException("unreadable"));
        track(root).performLongClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tabletSizedScreenTakesMoreColumns() throws Exception {
        RecyclerView phone = ScreenHost.find(launch(), RecyclerView.class).get(0);
        assertEquals(2, ((GridLayoutManager) phone.getLayoutManager()).getSpanCount());
        // Later launches in this test use the tablet configuration, and the grid goes from 2
        // columns to 3.
        RuntimeEnvironment.setQualifiers("sw800dp-w1280dp-h800dp");
        RecyclerView tablet = ScreenHost.find(launch(), RecyclerView.class).get(0);
        assertEquals(3, ((GridLayoutManager) tablet.getLayoutManager()).getSpanCount());
    }
}
