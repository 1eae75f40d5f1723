package com.mivira.classicrock;

import static com.mivira.classicrock.CacheItem.DownloadStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivira.classicrock.AudioCacheService.Action;
import com.mivira.classicrock.AudioCacheService.Broadcast;
import com.mivira.classicrock.AudioCacheService.Extras;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The test is the host: it serves the tracks and runs each service the app starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String FD = "com.mivira.classicrock.FileDownloader.broadcast.";
    private static final byte[] TRACK = new byte[20000];
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();
    private final CountDownLatch slowStarted = new CountDownLatch(1), slowGo = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService svc;
    private int progressShown;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            int code = p.contains("missing") ? 404 : 200;
            ex.getResponseHeaders().set("Content-Type", p.endsWith(".html") ? "text/html" : "audio/wav");
            ex.sendResponseHeaders(code, code == 200 ? TRACK.length : -1);
            if (code == 200) {
                OutputStream out = ex.getResponseBody();
                out.write(TRACK, 0, 100);
                out.flush();
                if (p.contains("slow")) {
                    slowStarted.countDown();
                    try { slowGo.await(); } catch (InterruptedException e) { }
                }
                out.write(TRACK, 100, TRACK.length - 100);
            }
            ex.close();
        });
        server.start();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        svc = controller.get();
        // Registered after the service's receivers, so it sees the notification they updated.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[] {"PROGRESS", "CANCELLED"}) filter.addAction(FD + a);
        for (String a : new String[] {Broadcast.Downloaded, Broadcast.AlreadyInCache, Broadcast.Deleted,
                Broadcast.StatusChange, Broadcast.Loaded, Broadcast.Saved, Broadcast.Error}) filter.addAction(a);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    // LocalBroadcastManager outlives the test: tearDown unregisters this and the service's receivers.
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
            if ((FD + "PROGRESS").equals(intent.getAction())) {
                NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                progressShown = shadowOf(shadowOf(nm).getNotification(R.id.audio_download_notification)).getProgress();
            }
        }
    };

    @After
    public void tearDown() {
        slowGo.countDown();
        server.stop(0);
        File[] files = new File(svc.getCacheDirectory()).listFiles();
        for (File f : files == null ? new File[0] : files) f.delete();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent i : got) if (action.equals(i.getAction())) found = i;
        return found;
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
    }

    // The host's part: create each service the app started and hand it its intent.
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(i.getComponent().getClassName());
            Robolectric.buildIntentService(cls, i).create().handleIntent();
        }
    }

    private String download(String name) throws Exception {
        svc.downloadFile(uri(name));
        runServices();
        return uri(name);
    }

    @Test
    public void downloadCachesTrackShowsProgressAndAutoplays() throws Exception {
        String uri = uri("a.wav");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        start(new Intent(Action.DOWNLOAD).putExtra(Extras.FromUri, uri)
                .putExtra(Extras.Autoplay, true).putExtra(Extras.AutoplayIntent, play));
        runServices();
        assertArrayEquals(TRACK, Files.readAllBytes(new File(svc.getFilePath(uri)).toPath()));
        assertEquals(uri, last(Broadcast.Downloaded).getStringExtra(Extras.FromUri));
        assertEquals(DOWNLOADED, svc.getItem(uri).status);
        assertEquals(TRACK.length, progressShown);
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        assertTrue(svc.downloadFile(uri));
        idle();
        assertEquals(svc.getFilePath(uri), last(Broadcast.AlreadyInCache).getStringExtra(Extras.ToPath));
        assertNull(shadowOf(app).getNextStartedService());
        // No download started, so no download notification stays up.
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void httpErrorAndRefusedMimeTypeEndInError() throws Exception {
        String[][] cases = {{"missing.wav", "HTTP 404"}, {"page.html", "text/html"}};
        for (String[] c : cases) {
            String uri = download(c[0]);
            assertEquals(ERROR, svc.getItem(uri).status);
            assertFalse(new File(svc.getFilePath(uri)).exists());
            assertTrue(last(Broadcast.Error).getStringExtra(Extras.ErrorMessage).contains(c[1]));
            assertEquals(uri, last(Broadcast.Error).getStringExtra(Extras.File));
        }
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = uri("slow.wav");
        svc.downloadFile(uri);
        FileDownloader fd = Robolectric.buildIntentService(FileDownloader.class).create().get();
        fd.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
        svc.cancelDownload(uri);
        fd.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        slowGo.countDown();
        waitFor(() -> last(FD + "CANCELLED") != null);
        assertEquals(CANCELLED, svc.getItem(uri).status);
        assertFalse(new File(svc.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesCachedFileOrResetsItem() throws Exception {
        String uri = download("d.wav");
        File file = new File(svc.getFilePath(uri));
        start(new Intent(Action.DELETE).putExtra(Extras.FromUri, uri));
        waitFor(() -> last(Broadcast.Deleted) != null);
        assertFalse(file.exists());
        assertFalse(svc.isFileCached(uri));

        uri = download("e.wav");
        assertTrue(new File(svc.getFilePath(uri)).delete());
        assertTrue(svc.deleteCachedFile(uri));
        assertFalse(svc.isFileCached(uri));
        assertEquals(READY, svc.getItem(uri).status);
    }

    @Test
    public void saveAndLoadCacheFile() throws Exception {
        svc.setItemStatus("unnamed", DOWNLOADED);  // the unnamed cache's items go into the new file
        svc.switchToFile("s.json");
        runServices();
        assertNotNull(last(Broadcast.Error));  // no such file yet
        svc.setItemStatus("k", DOWNLOADED);
        start(new Intent(Action.SAVE_CACHE));
        runServices();
        assertEquals("s.json", last(Broadcast.Saved).getStringExtra(Extras.Filename));

        AudioCacheService.registerCache("s.json", null);  // a new process has nothing registered
        ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
        second.get().switchToFile("s.json");
        runServices();
        assertEquals(DOWNLOADED, second.get().getItem("k").status);
        assertEquals(DOWNLOADED, second.get().getItem("unnamed").status);
        second.destroy();
        assertEquals("s.json", last(Broadcast.Loaded).getStringExtra(Extras.Filename));
    }

    @Test
    public void mergeAndDeleteJoinsFileOnce() throws Exception {
        svc.switchToFile("m.json");
        svc.setItemStatus("k", DOWNLOADED);
        svc.switchToFile("cur.json");  // saves m.json
        runServices();
        svc.mergeAndDelete("m.json");
        runServices();
        assertEquals(DOWNLOADED, svc.getItem("k").status);
        assertEquals("m.json", last(Broadcast.Loaded).getStringExtra(Extras.Filename));
        waitFor(() -> !app.getFileStreamPath("m.json").exists());
        svc.mergeAndDelete("m.json");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughUpdater() throws Exception {
        svc.switchToFile("u1.json");
        runServices();
        String uri = uri("u.wav");
        svc.downloadFile(uri);
        svc.switchToFile("u2.json");
        runServices();
        assertEquals(uri, last(Broadcast.Downloaded).getStringExtra(Extras.FromUri));
        assertTrue(new File(svc.getFilePath(uri)).exists());
        String saved = new String(Files.readAllBytes(app.getFileStreamPath("u1.json").toPath()), "UTF-8");
        assertTrue(saved, saved.contains("\"status\":\"DOWNLOADED\""));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundQueriesStatusChangesAndSizeBound() throws Exception {
        AudioCacheService s = ((ServiceBinder<AudioCacheService>) svc.onBind(new Intent(app, AudioCacheService.class))).getService();
        s.setItemProgressStatus("k0", 40, DOWNLOADING);
        idle();
        assertEquals("DOWNLOADING", last(Broadcast.StatusChange).getStringExtra(Extras.Status));
        File file = new File(s.getFilePath("k0"));
        assertEquals(s.getCacheDirectory(), file.getParent());
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        s.setItemComplete("k0", true);
        assertTrue(s.isFileCached("k0"));
        assertEquals(file.getPath(), s.getItem("k0").path);
        assertEquals(40, s.getItem("k0").progress);
        assertEquals("k0", s.getItemUri("k0"));

        for (int i = 1; i <= AudioCacheService.defaultCacheSize(); i++) s.setItemStatus("k" + i, QUEUED);
        idle();
        assertFalse(file.exists());
        assertFalse(s.isItemPresent("k0"));
        assertEquals("k0", last(Broadcast.Deleted).getStringExtra(Extras.FromUri));
    }
}
