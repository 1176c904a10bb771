/*
 * Tests the audio cache end to end under Robolectric: a local HTTP server on a free loopback port
 * answers every path with the same 40,000-byte body, Host stands in for Android's service
 * dispatch, and a local broadcast receiver records each cache broadcast by short name. Each test
 * launches the Audio472668 screen on a playlist of server addresses, drives it through
 * context-menu groups, row clicks or service intents, then polls with host.until until broadcasts,
 * cache items or files reach the expected state. setUp and tearDown give each test a fresh server,
 * Host and receiver, and tearDown releases the held slow download so no server thread stays
 * waiting.
 */
package com.jalnobex.boda;

import static com.jalnobex.boda.CacheItem.CacheItemStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache from the screen and its services, on addresses a local HTTP server serves.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Refilled in setUp with byte i at index i, so the values repeat every 256 bytes; downloaded
     * files are compared with it byte for byte.
     */
    private static final byte[] BODY = new byte[40000];
    /**
     * Paths starting with /slow wait on this between the two 20,000-byte halves, so their download
     * stays in progress until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Short action names in arrival order; tests clear it around launch and remove entries so that
     * a repeated broadcast can be awaited again.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Last notification text and progress seen on a PROGRESS broadcast, such as the file name
     * followed by "40000/40000"; it is captured here because the notification is gone once the
     * download ends.
     */
    private String shown;
    private HttpServer server;
    private String base;
    private Host host;
    private ActivityController<?> controller;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both prefixes are stripped, so AudioCache's SAVED becomes "SAVED", while other
            // senders keep their class, as in "AudioCacheUpdater.broadcast.SAVED" or
            // "FileDownloader.broadcast.PROGRESS".
            String action = intent.getAction().replace("com.jalnobex.boda.", "").replace("AudioCache.broadcast.", "");
            heard.add(action);
            if (action.endsWith("PROGRESS") && notification() != null) {
                Bundle extras = notification().extras;
                shown = extras.getCharSequence(Notification.EXTRA_TEXT) + " " + extras.getInt(Notification.EXTRA_PROGRESS)
                        + "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            }
        }
    };

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in html are answered as text/html, which refusedAndCancelledDownloads
            // expects to end in ERROR; all others as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith("html") ? "text/html" : "audio/mpeg");
            // The full 40,000-byte length is announced up front, so a slow download is known to be
            // incomplete while it waits after the first half.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY, 0, 20000);
                out.flush();
                if (path.startsWith("/slow")) {
                    // The wait gives up after 10 seconds and the second half is sent anyway.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(BODY, 20000, 20000);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        // A cached pool gives each exchange its own thread, so a held slow download does not block
        // other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Host resets the process-wide broadcast manager, so listen must come after it or the
        // receiver would sit on a discarded instance.
        host = new Host();
        listen();
    }

    private void listen() {
        IntentFilter filter = new IntentFilter("com.jalnobex.boda.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.jalnobex.boda.AudioCacheUpdater.broadcast.SAVED");
        for (String action : "SAVED LOADED ERROR DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED".split(" ")) {
            filter.addAction("com.jalnobex.boda.AudioCache.broadcast." + action);
        }
        // Broadcasts carrying the default category match this filter too; those with no category
        // match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Counted down first so a server thread still holding a slow body can finish before the
        // server stops.
        release.countDown();
        if (controller != null) {
            // Null when a test never launched the screen, as in
            // downloadForAnotherCacheFileIsRecordedThere.
            controller.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        host.close();
        server.stop(0);
    }

    /** On connect the shared file is loaded and the screen's own file folded in once: deleted, marked, not merged again. */
    @Test
    public void connectLoadsSharedFileAndMergesOwnFileOnce() throws Exception {
        // The shared file holds /k1 and the screen's own file /k2, each as a single STOPPED entry.
        write("audio_cache.dat", "/k1");
        write("Audio472668_cache.dat", "/k2");
        launch("/a.mp3");
        File own = file("Audio472668_cache.dat");
        host.until(() -> !own.exists() && item("/k1").status == STOPPED && item("/k2").status == STOPPED);
        assertTrue(AudioCacheService.hasNotFound(host.app, "Audio472668_cache.dat"));
        // A new own file written after the merge must survive a restart, and its /k3 entry must
        // never reach the cache.
        write("Audio472668_cache.dat", "/k3");
        controller.stop().restart();
        // A false condition just runs the looper and hands out intents for 500 ms.
        host.run(() -> false, 500);
        assertTrue(own.exists());
        assertFalse(cache().hasItem(base + "/k3"));
    }

    /** SAVE_CACHE with ONLY_IF_CHANGED saves only after a change; LOAD_CACHE of a missing file answers ERROR, of another file LOADED each time, leaving the current map; the file is read back after a restart. */
    @Test
    public void saveAndLoadCache() throws Exception {
        launch("/a.mp3");
        // Nothing has changed yet, so ONLY_IF_CHANGED must write no file during the next 300 ms.
        send("SAVE_CACHE", null, true);
        host.run(() -> false, 300);
        assertFalse(file("audio_cache.dat").exists());
        // Changing an item's status is the change that makes the next save write the file.
        cache().setItemStatus(base + "/k", STOPPED);
        send("SAVE_CACHE", null, true);
        host.until(() -> heard.contains("SAVED"));
        send("LOAD_CACHE", "missing.dat", false);
        host.until(() -> heard.contains("ERROR"));
        write("other.dat", "/k4");
        // Loaded twice: LOADED is removed before each send, and remove both finds and consumes the
        // fresh one, so each pass waits for its own answer.
        for (int i = 0; i < 2; i++) {
            heard.remove("LOADED");
            send("LOAD_CACHE", "other.dat", false);
            host.until(() -> heard.remove("LOADED"));
        }
        assertFalse(cache().hasItem(base + "/k4"));
        // Tearing down the screen and services and making a new Host stands for a new process, so
        // the receiver is registered again on the new broadcast manager.
        controller.pause().stop().destroy();
        host.close();
        host = new Host();
        listen();
        launch("/a.mp3");
        // /k comes back STOPPED from the audio_cache.dat saved earlier.
        assertEquals(STOPPED, item("/k").status);
        send("LOAD_CACHE", null, false);
        host.until(() -> heard.contains("LOADED"));
    }

    /** Group 12 downloads the track (DOWNLOADING, PROGRESS in the notification, DOWNLOADED, saved), then answers ALREADY_IN_CACHE; group 19 deletes it; group 11 downloads it again and plays it. */
    @Test
    public void downloadDeleteAndDownloadAndPlay() throws Exception {
        Audio472668 screen = launch("/a.mp3");
        String url = base + "/a.mp3";
        choose(screen, 0, 12);
        // SAVED is awaited rather than DOWNLOADED because the checks below read the map file
        // written after the download.
        host.until(() -> heard.contains("SAVED"));
        File file = new File(cache().getCachePath(url));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(item("/a.mp3").externalStorage && heard.containsAll(Arrays.asList("DOWNLOADING", "DOWNLOADED")));
        assertEquals(file.getName() + " 40000/40000", shown);
        assertNull(notification());
        assertEquals(DOWNLOADED, AudioCacheMap.readFrom(file("audio_cache.dat")).getStatus(url));
        choose(screen, 0, 12);
        host.until(() -> heard.contains("ALREADY_IN_CACHE"));
        choose(screen, 0, 19);
        host.until(() -> heard.contains("DELETED"));
        assertFalse(file.exists());
        // Robolectric's player needs media info for the cached file path: 60 s long, no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        choose(screen, 0, 11);
        AudioService player = host.service(AudioService.class);
        host.until(() -> player.isPlaying() && notification() == null);
        assertEquals(url, player.getCurrentItem().uri);
        assertTrue(file.exists());
    }

    /** A downloaded track plays from its file with its server gone, and the sync marks its entry PLAYING, not STREAMING. */
    @Test
    public void downloadedTrackPlaysFromItsFile() throws Exception {
        Audio472668 screen = launch("/a.mp3");
        String url = base + "/a.mp3";
        choose(screen, 0, 12);
        host.until(() -> heard.contains("SAVED"));
        // With the server stopped and the stream address set to fail with IOException, playback
        // can only succeed from the cached file.
        server.stop(0);
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache().getCachePath(url)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService player = host.service(AudioService.class);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.until(player::isPlaying);
        assertFalse(player.isStreaming());
        // Stopping and starting the screen runs the sync that must then mark the entry PLAYING.
        controller.stop().start();
        host.until(() -> item("/a.mp3").status == PLAYING);
    }

    /** An html answer is refused (ERROR); group 13 cancels a queued and a running download: CANCELLED, no file kept. */
    @Test
    public void refusedAndCancelledDownloads() throws Exception {
        Audio472668 screen = launch("/slow.mp3", "/a.mp3", "/b.html");
        // Row 2 is /b.html.
        choose(screen, 2, 12);
        host.until(() -> heard.contains("ERROR"));
        assertEquals(ERROR, item("/b.html").status);
        choose(screen, 0, 12);
        // The slow download holds after 20,000 bytes, so it stays DOWNLOADING while /a.mp3 is
        // queued and cancelled.
        host.until(() -> item("/slow.mp3").status == DOWNLOADING);
        choose(screen, 1, 12);
        choose(screen, 1, 13);
        host.until(() -> item("/a.mp3").status == CANCELLED);
        choose(screen, 0, 13);
        // An always-true condition runs one pass, handing the cancel of the running download to
        // its service before release lets the server send the rest.
        host.until(() -> true);
        release.countDown();
        host.until(() -> item("/slow.mp3").status == CANCELLED);
        for (String path : new String[] {"/slow.mp3", "/a.mp3", "/b.html"}) {
            assertFalse(new File(cache().getCachePath(base + path)).exists());
        }
    }

    /** A download made for another cache file is recorded there by AudioCacheUpdater, which answers SAVED. */
    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String url = base + "/a.mp3";
        String path = file("a.mp3").getPath();
        // FileDownloader is started directly, with no screen, naming the target path and another
        // cache file.
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra("com.jalnobex.boda.extra.FROM_URI", url)
                .putExtra("com.jalnobex.boda.extra.TO_PATH", path)
                .putExtra("com.jalnobex.boda.extra.AUDIO_CACHE_FILENAME", "other.dat"));
        host.until(() -> heard.contains("AudioCacheUpdater.broadcast.SAVED") && heard.contains("DOWNLOADED"));
        AudioCacheMap map = AudioCacheMap.readFrom(file("other.dat"));
        assertTrue(map.isCached(url));
        assertEquals(path, map.getFilePath(url));
    }

    /** Back on screen, CacheSyncTask brings the entries in line with storage and the player (one streams), then redraws the rows. */
    @Test
    public void syncBringsEntriesInLine() throws Exception {
        String[] paths = {"/a.mp3", "/b.mp3", "/c.mp3", "/d.mp3", "/q.mp3"};
        // Every address gets a temporary path; only /b.mp3's file is written, so /c.mp3 is
        // DOWNLOADED with no file behind it, /d.mp3 claims PLAYING and /q.mp3 is QUEUED.
        AudioCacheMap map = new AudioCacheMap(null);
        for (String path : paths) {
            map.setPath(base + path, map.createTempPath(base + path));
        }
        map.setSaved(base + "/a.mp3", true);
        map.setStatus(base + "/b.mp3", DOWNLOADED);
        map.setStatus(base + "/c.mp3", DOWNLOADED);
        map.setStatus(base + "/d.mp3", PLAYING);
        map.setStatus(base + "/q.mp3", QUEUED);
        File kept = new File(map.getFilePath(base + "/b.mp3"));
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), BODY);
        map.writeTo(file("audio_cache.dat"));
        Audio472668 screen = launch(paths);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/a.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.getChildAt(0).performClick();
        host.until(() -> host.service(AudioService.class).isPlaying());
        // A one-element array lets the anonymous observer set the flag.
        boolean[] redrawn = {false};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // The or-assignment keeps the flag true once any redraw has seen /d.mp3 STOPPED.
                redrawn[0] |= item("/d.mp3").status == STOPPED;
            }
        });
        controller.stop().start();
        host.until(() -> redrawn[0] && item("/q.mp3").status == DOWNLOADED);
        assertFalse(item("/a.mp3").externalStorage);
        assertEquals(STREAMING, item("/a.mp3").status);
        assertTrue(item("/b.mp3").externalStorage);
        assertEquals(NONE, item("/c.mp3").status);
    }

    private Audio472668 launch(String... paths) throws Exception {
        List<String> tracks = new ArrayList<>();
        for (String path : paths) {
            // Each track is a triple of address, title and "URL"; the path serves as the title,
            // which the wait below matches in the first row.
            tracks.addAll(Arrays.asList(base + path, path, "URL"));
        }
        TrackInfoTest.playlist(tracks.toArray(new String[0]));
        // Cleared before launching so the wait sees only this launch's LOADED or ERROR, and again
        // after so each test starts with an empty list.
        heard.clear();
        controller = host.launch();
        Audio472668 screen = (Audio472668) controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The cache answers LOADED when the shared file exists and ERROR when it does not, so
        // either ends the wait.
        host.until(() -> list.getChildCount() > 0 && paths[0].contentEquals(((TextView) list.getChildAt(0).findViewById(R.id.title)).getText())
                && (heard.contains("LOADED") || heard.contains("ERROR")));
        heard.clear();
        return screen;
    }

    private void choose(Audio472668 screen, int row, int group) {
        screen.onContextItemSelected(TrackInfoTest.item(screen, row, group));
    }

    private void send(String action, String filename, boolean onlyIfChanged) {
        // A null filename is passed through as the extra; saveAndLoadCache uses it for the default
        // file.
        host.app.startService(new Intent("com.jalnobex.boda.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra("com.jalnobex.boda.extra.FILENAME", filename).putExtra("com.jalnobex.boda.extra.ONLY_IF_CHANGED", onlyIfChanged));
    }

    private void write(String name, String path) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // Each written map holds one STOPPED entry for the given path.
        map.setStatus(base + path, STOPPED);
        map.writeTo(file(name));
    }

    private File file(String name) {
        // Map files live in the app's files directory.
        return new File(host.app.getFilesDir(), name);
    }

    private AudioCacheService cache() {
        // Host creates each service once, so every call returns the same instance.
        return host.service(AudioCacheService.class);
    }

    private CacheItem item(String path) {
        return cache().getCacheItem(base + path);
    }

    private Notification notification() {
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
    }
}
