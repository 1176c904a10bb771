/*
 * Checks how the playlist manager service loads, expands and saves the screen's playlist file,
 * using the manager's local broadcasts as the record of what happened. listen() subscribes to five
 * result actions before each test. The receiver reduces each broadcast to its action name plus an
 * optional status, so tests compare the whole sequence in heard. close() unsubscribes and destroys
 * any launched screen. The helpers write playlist JSON of a chosen age into the app's files
 * directory and read back the titles the list shows, which are compared with the resource track
 * titles.
 */
package com.jalnobex.boda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name of the playlist file in the app's files directory, which the manager loads and saves.
     */
    private static final String FILE = "Audio472668_playlist.json";
    private static final String PREFIX = "com.jalnobex.boda.Audio472668.PlaylistManager.";
    private final Host host = new Host();
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The status extra key has its own prefix, which differs from PREFIX used by the
            // actions.
            String status = intent.getStringExtra("com.jalnobex.boda.PlaylistManager.extra.STATUS");
            // Actions have the form PREFIX + "broadcast." + NAME. Skipping PREFIX and the 10
            // characters of "broadcast." leaves NAME, and a status is appended after a space, as
            // in "PLAYLIST_NOT_LOADED NOT_FOUND".
            heard.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
        }
    };
    /**
     * Null until start(); close() destroys it only when a test launched a screen, which
     * managerReportsItsFailures does not.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void close() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** First start online: LOAD finds no file, EXPAND builds the tracks and SAVE writes a file that reads back. */
    @Test
    public void firstStartExpandsAndSavesThePlaylist() throws Exception {
        Activity screen = start();
        // Waiting for both the save and matching rows avoids asserting before the list shows the
        // expanded tracks.
        host.until(() -> heard.contains("PLAYLIST_SAVED") && rows(screen).equals(titles()));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        // The saved file is read back through Playlist.PlaylistFile and turned into a Playlist, so
        // the check covers the file's content and not only its existence.
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.load(host.app, FILE);
        List<String> titles = new ArrayList<>();
        for (AudioItem item : new Playlist(saved, host.app, (byte) 0).items) {
            titles.add(item.title);
        }
        assertEquals(titles(), titles);
    }

    /** The next start shows the saved file's tracks through LOAD. */
    @Test
    public void nextStartLoadsTheSavedFile() throws Exception {
        // Age 0 makes the file fresh, so no expansion is expected.
        save(0, "Saved one", "Saved two");
        Activity screen = start();
        host.until(() -> heard.contains("PLAYLIST_SAVED") && rows(screen).equals(Arrays.asList("Saved one", "Saved two")));
        // A fresh file is loaded and saved again, but never expanded.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
    }

    /** A file older than 24 h is expanded again, and so is a missing one when the screen comes back from the background. */
    @Test
    public void staleOrMissingFileIsExpandedAgain() throws Exception {
        // 25 * 3600000 ms is 25 hours, past the 24-hour limit, so LOAD reports STALE.
        save(25 * 3600000L, "Old");
        Activity screen = start();
        host.until(() -> heard.contains("PLAYLIST_SAVED") && rows(screen).equals(titles()));
        // Pausing and stopping the screen triggers one more save, the fourth broadcast.
        controller.pause().stop();
        host.until(() -> heard.size() == 4);
        // Deleting the file while the screen is in the background means the next resume does not
        // find it.
        Files.delete(file().toPath());
        controller.restart().resume();
        // Three more broadcasts follow: not found, expanded and saved.
        host.until(() -> heard.size() == 7);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED",
                "PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
    }

    /** Refresh expands again with the action bar's progress shown until it is done, or until the manager fails. */
    @Test
    public void refreshShowsProgressUntilExpandedOrFailed() throws Exception {
        save(0, "Saved one");
        Activity screen = start();
        host.until(() -> heard.contains("PLAYLIST_SAVED"));
        // While a refresh runs, the menu item carries an action view as its progress; the view is
        // removed when the expansion ends.
        MenuItem refresh = refreshItem(screen);
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        host.until(() -> refresh.getActionView() == null && rows(screen).equals(titles()));
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        // Clearing the manager's current playlist during the second refresh makes it fail with
        // ERROR_EXPANDING, and the failure must also remove the progress.
        Audio472668_PlaylistManager.setCurrentPlaylist(null);
        host.until(() -> refresh.getActionView() == null);
        assertEquals("ERROR ERROR_EXPANDING", heard.get(heard.size() - 1));
    }

    /** A refresh under way keeps its progress when the screen is recreated. */
    @Test
    public void refreshKeepsProgressOverRecreation() throws Exception {
        Activity screen = start();
        host.until(() -> heard.contains("PLAYLIST_SAVED"));
        screen.onOptionsItemSelected(refreshItem(screen));
        // The manager's expansion waits at its resource read while the lock is held.
        synchronized (screen.getAssets()) {
            // The screen is recreated only after the manager reports that it is expanding, so the
            // new instance must show progress for a refresh it did not start.
            host.until(() -> Audio472668_PlaylistManager.isExpanding(host.app));
            controller.recreate();
            assertNotNull(refreshItem(controller.get()).getActionView());
        }
        // Leaving the synchronized block lets the expansion finish, after which the new instance's
        // menu drops the progress.
        host.until(() -> refreshItem(controller.get()).getActionView() == null);
    }

    /** Offline the screen builds the tracks itself and the manager never runs. */
    @Test
    public void offlineShowsTracksWithoutTheManager() throws Exception {
        // With no active network, the screen treats the device as offline.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity screen = start();
        host.until(() -> rows(screen).equals(titles()));
        assertEquals(PlaylistStatus.UNKNOWN, Audio472668_PlaylistManager.readStatus(host.app));
    }

    /** The manager reports a corrupt file as not loaded, a SAVE without a playlist as ERROR_SAVING and a load cancelled midway as CANCELLED_LOADING. */
    @Test
    public void managerReportsItsFailures() throws Exception {
        // A truncated JSON document that cannot be parsed.
        Files.write(file().toPath(), "{\"savedAt\":".getBytes(StandardCharsets.UTF_8));
        host.app.startService(Audio472668_PlaylistManager.createLoadIntent(host.app, FILE));
        // The corrupt file yields exactly one broadcast, which the final assertion expects to be
        // PLAYLIST_NOT_LOADED LOADING.
        host.until(() -> heard.size() == 1);
        // With no current playlist, SAVE has nothing to write and reports ERROR_SAVING.
        Audio472668_PlaylistManager.setCurrentPlaylist(null);
        host.app.startService(new Intent(PREFIX + "action.SAVE", null, host.app, Audio472668_PlaylistManager.class)
                .putExtra("com.jalnobex.boda.PlaylistManager.extra.FILENAME", FILE));
        host.until(() -> heard.size() == 2);
        Files.delete(file().toPath());
        // The Unix mkfifo tool replaces the file with a named pipe. Opening a FIFO for reading
        // blocks until a writer opens it, so the LOAD below stays in LOADING until the test
        // writes.
        assertEquals(0, new ProcessBuilder("mkfifo", file().getPath()).start().waitFor());
        host.app.startService(Audio472668_PlaylistManager.createLoadIntent(host.app, FILE));
        host.until(() -> Audio472668_PlaylistManager.readStatus(host.app) == PlaylistStatus.LOADING);
        // CANCEL arrives while the load is still blocked on the pipe.
        host.app.startService(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio472668_PlaylistManager.class));
        host.until(() -> true);
        // Writing valid JSON into the pipe releases the blocked read; the manager then reports
        // CANCELLED_LOADING instead of loading the file.
        try (FileOutputStream out = new FileOutputStream(file())) {
            out.write(json(0, "Saved one").getBytes(StandardCharsets.UTF_8));
        }
        host.until(() -> heard.size() == 3);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED LOADING", "ERROR ERROR_SAVING", "ERROR CANCELLED_LOADING"), heard);
    }

    private Activity start() throws Exception {
        controller = host.launch();
        return controller.get();
    }

    private File file() {
        return new File(host.app.getFilesDir(), FILE);
    }

    /**
     * age is subtracted from the current time to give savedAt, so save(0, ...) writes a fresh file
     * and larger ages write older ones.
     */
    private void save(long age, String... titles) throws Exception {
        Files.write(file().toPath(), json(age, titles).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each title becomes an ASSET item pointing at tone.wav, under a fixed playlist id.
     */
    private static String json(long age, String... titles) throws Exception {
        JSONArray items = new JSONArray();
        for (String title : titles) {
            items.put(new JSONObject().put("uri", "tone.wav").put("title", title).put("type", "ASSET"));
        }
        return new JSONObject().put("savedAt", System.currentTimeMillis() - age)
                .put("id", "Audio472668/playlist_902104_367906_472668").put("items", items).toString();
    }

    private List<String> titles() {
        return Arrays.asList(host.app.getResources().getStringArray(R.array.Audio472668_track_titles));
    }

    /**
     * Reads only the children currently attached to the RecyclerView, so the result matches the
     * full playlist only once every row is laid out.
     */
    private static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return rows;
    }

    /**
     * Reads the refresh item from the options menu the shadow recorded for that activity, so each
     * recreated instance has its own item.
     */
    private static MenuItem refreshItem(Activity screen) {
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    }
}
