/*
 * Drives the three PlaylistManager IntentService builds with the Intents the screens send, EXPAND,
 * SAVE, LOAD and CANCEL, and checks the result broadcasts and the status each build reports. The
 * builds differ in class and in the names of their static accessors, so each parameter row carries
 * method references to build a load intent and to get, set and query the playlist and status. A
 * local receiver collects the build's result broadcasts, and handle() runs one intent and returns
 * the last broadcast's action suffix and status extra.
 */
package com.mivira.classicrock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The three PlaylistManager builds, driven by Intents as the screens drive them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are the same for all builds, unlike the actions, which carry the build's name.
     */
    private static final String EXTRA = "com.mivira.classicrock.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> builds() {
        // Each row holds the test name, which also forms the action prefix, the service class, the
        // load-intent factory, the playlist getter and setter, and the status reader.
        return Arrays.asList(new Object[][] {
            {"Audioplayer_1591153713_a7a1e5f3ba", Audioplayer_1591153713_a7a1e5f3ba_PlaylistManager.class,
                (BiFunction<Context, String, Intent>) Audioplayer_1591153713_a7a1e5f3ba_PlaylistManager::createLoadIntent,
                (Supplier<Playlist>) Audioplayer_1591153713_a7a1e5f3ba_PlaylistManager::getCurrentPlaylist,
                (Consumer<Playlist>) Audioplayer_1591153713_a7a1e5f3ba_PlaylistManager::setCurrentPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1591153713_a7a1e5f3ba_PlaylistManager::readStatus},
            {"Audioplayer_1591153714_2c5f0e75fc", Audioplayer_1591153714_2c5f0e75fc_PlaylistManager.class,
                (BiFunction<Context, String, Intent>) Audioplayer_1591153714_2c5f0e75fc_PlaylistManager::createLoadIntent,
                (Supplier<Playlist>) Audioplayer_1591153714_2c5f0e75fc_PlaylistManager::getCurrentPlaylist,
                (Consumer<Playlist>) Audioplayer_1591153714_2c5f0e75fc_PlaylistManager::setCurrentPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1591153714_2c5f0e75fc_PlaylistManager::readStatus},
            {"Audioplayer_1591153714_a5c51b1671", Audioplayer_1591153714_a5c51b1671_PlaylistManager.class,
                (BiFunction<Context, String, Intent>) Audioplayer_1591153714_a5c51b1671_PlaylistManager::buildLoadIntent,
                (Supplier<Playlist>) Audioplayer_1591153714_a5c51b1671_PlaylistManager::getLoadedPlaylist,
                (Consumer<Playlist>) Audioplayer_1591153714_a5c51b1671_PlaylistManager::setLoadedPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1591153714_a5c51b1671_PlaylistManager::readStatus},
        });
    }

    private final String prefix;
    private final Class<? extends IntentService> manager;
    private final BiFunction<Context, String, Intent> loadIntent;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    private final Function<ContextWrapper, PlaylistStatus> readStatus;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    public PlaylistManagerTest(String build, Class<? extends IntentService> manager,
            BiFunction<Context, String, Intent> loadIntent, Supplier<Playlist> current,
            Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> readStatus) {
        // For example com.mivira.classicrock.Audioplayer_1591153713_a7a1e5f3ba.PlaylistManager.,
        // to which "action." or "broadcast." plus a name is appended.
        this.prefix = "com.mivira.classicrock." + build + ".PlaylistManager.";
        this.manager = manager;
        this.loadIntent = loadIntent;
        this.current = current;
        this.setCurrent = setCurrent;
        this.readStatus = readStatus;
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // The five result broadcasts a build can send, each under this build's prefix, so another
        // build's broadcasts are not heard.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // A filter must list every category an intent carries, so broadcasts sent with
        // CATEGORY_DEFAULT match only with it added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The current playlist is static state shared across tests, so it is cleared before each
        // one.
        setCurrent.accept(null);
    }

    // LocalBroadcastManager outlives the test.
    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private String handle(Intent intent) {
        // handleIntent runs onHandleIntent on this thread; idling the main looper then delivers
        // the broadcasts LocalBroadcastManager queued.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the last broadcast counts: an expand that saves sends PLAYLIST_EXPANDED then
        // PLAYLIST_SAVED, and this returns "PLAYLIST_SAVED null". With no broadcast at all, the
        // get throws.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        // Cutting prefix plus "broadcast." leaves the bare name, e.g. "ERROR"; a missing status
        // extra prints as "null".
        return last.getAction().substring(prefix.length() + "broadcast.".length())
                + " " + last.getStringExtra(EXTRA + "STATUS");
    }

    private Intent expandIntent(String fileName) {
        // Points at the app's resource arrays, which give the three tracks checked later, and asks
        // for a save to fileName after expanding.
        return new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandSavesAndLoadReadsItBack() {
        Playlist base = new Playlist("rock", "Rock");
        // Expansion fills the current playlist, so one is set first; AudioService is handed this
        // same instance before the expand.
        setCurrent.accept(base);
        AudioService.onPlaylistLoaded(base);
        assertEquals("PLAYLIST_SAVED null", handle(expandIntent("playlist.json")));
        // EXPANDED is sent before SAVED.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(PlaylistStatus.SAVED, readStatus.apply(app));
        // AudioService keeps the expanded playlist: after the first track it plays the second.
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // Plays the first expanded track with a cache path; after its 1000 ms the second source
        // set is the second track's URL from the resource arrays.
        Robolectric.buildService(AudioService.class, AudioService.playIntent(app, current.get().tracks.get(0), "/c/1.wav"))
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8765/track2.wav"), played.get(1));

        // Cleared so the playlist can only come from the file.
        setCurrent.accept(null);
        assertEquals("PLAYLIST_LOADED null", handle(loadIntent.apply(app, "playlist.json")));
        Playlist loaded = current.get();
        // A successful load reports FRESH, not SAVED.
        assertEquals(PlaylistStatus.FRESH, readStatus.apply(app));
        // The saved id and the three expanded tracks survive the round trip.
        assertEquals("rock", loaded.id);
        assertEquals(3, loaded.tracks.size());
        assertEquals("Track Two", loaded.tracks.get(1).title);
        assertEquals("http://127.0.0.1:8765/track2.wav", loaded.tracks.get(1).path);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        setCurrent.accept(new Playlist("jazz", "Jazz"));
        // SAVE writes whatever playlist is current; with none set, the second SAVE ends in an
        // ERROR broadcast with ERROR_SAVING.
        assertEquals("PLAYLIST_SAVED null",
                handle(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "saved.json")));
        assertTrue(app.getFileStreamPath("saved.json").length() > 0);
        setCurrent.accept(null);
        assertEquals("ERROR ERROR_SAVING",
                handle(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "saved.json")));
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        // A missing file is not an error, only PLAYLIST_NOT_LOADED with NOT_FOUND, while an empty
        // file name gives ERROR with ERROR_LOADING.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", handle(loadIntent.apply(app, "missing.json")));
        assertEquals("ERROR ERROR_LOADING", handle(loadIntent.apply(app, "")));

        setCurrent.accept(new Playlist("old", "Old"));
        handle(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        File file = app.getFileStreamPath("old.json");
        // 90,000,000 ms puts the file 25 hours back, which the plain LOAD intent below rejects as
        // STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 90000000L));
        // Built with no extra besides the file name, so the build's default age check applies.
        Intent maxOneDay = new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "old.json");
        assertEquals("PLAYLIST_NOT_LOADED STALE", handle(maxOneDay));
        // createLoadIntent / buildLoadIntent turn the age check off.
        assertEquals("PLAYLIST_LOADED null", handle(loadIntent.apply(app, "old.json")));

        // An existing but empty file gives PLAYLIST_NOT_LOADED with ERROR_LOADING, and the status
        // reads the same afterwards.
        assertTrue(app.getFileStreamPath("empty.json").createNewFile());
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", handle(loadIntent.apply(app, "empty.json")));
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus.apply(app));
    }

    @Test
    public void expandFailsWithoutPlaylistOrWithUnequalArrays() {
        // No current playlist exists to expand into.
        assertEquals("ERROR ERROR_EXPANDING", handle(expandIntent("x.json")));
        setCurrent.accept(new Playlist("rock", "Rock"));
        assertEquals("ERROR ERROR_EXPANDING",
                handle(expandIntent("x.json").putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)));
        // A failed expand writes no file, though saving was requested.
        assertFalse(app.getFileStreamPath("x.json").exists());
    }

    @Test
    public void cancelMakesTheNextLoadOrExpandReportCancelled() {
        setCurrent.accept(new Playlist("rock", "Rock"));
        handle(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "playlist.json"));
        // A CANCEL seen before the queued LOAD runs makes that load end as CANCELLED_LOADING with
        // an ERROR broadcast.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, cancelThenHandle(loadIntent.apply(app, "playlist.json")));
        assertEquals(prefix + "broadcast.ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
        int sent = broadcasts.size();
        // A cancelled expand also ends in exactly one broadcast.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, cancelThenHandle(expandIntent("x.json")));
        assertEquals(sent + 1, broadcasts.size());
    }

    private PlaylistStatus cancelThenHandle(Intent request) {
        IntentServiceController<? extends IntentService> controller =
                Robolectric.buildIntentService(manager, request).create();
        // CANCEL goes straight through onStartCommand before handleIntent runs, so the service
        // sees it while the request still waits.
        controller.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return readStatus.apply(app);
    }
}
