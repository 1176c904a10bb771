/*
 * Robolectric tests for the track info dialog that Audio472668 opens from the group 6 item of a
 * row's context menu. Each test can write a saved playlist, and can start a loopback HTTP server
 * whose replies stay held until the gate opens. It then launches the screen through Host, waits
 * for list rows and picks the menu item. info() waits for a shown dialog that is not a progress
 * dialog and flattens it into one string for a single assertion. close() releases the gate before
 * stopping the server, so no handler stays blocked.
 */
package com.jalnobex.boda;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shadows named in Config replace the default Activity shadow, so managed dialogs run through
 * the real Activity code in these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class, instrumentedPackages = "com.jalnobex.boda.dialogs")
public class TrackInfoTest {
    /**
     * Android's own managed dialogs, which the default shadow neither prepares again nor saves. The
     * instrumented package, which holds nothing, gives these tests a sandbox of their own: one shared
     * with other tests keeps the default shadow for the screen.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * Robolectric injects the Activity this shadow belongs to, which the reflector calls below
         * need.
         */
        @RealObject
        Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Forwarding through Real with Direct runs the framework body instead of this shadow,
            // which would otherwise call itself again.
            return reflector(Real.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            // Same forwarding as showDialog, so a removed dialog is dropped from the real managed
            // set and is not restored after recreation.
            reflector(Real.class, activity).removeDialog(id);
        }
    }

    /**
     * Reflector view of Activity whose Direct methods reach the unshadowed implementations.
     */
    @ForType(Activity.class)
    interface Real {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    /**
     * No request goes out for this address: the third test registers an exception for it, so
     * reading its tags fails.
     */
    private static final String BROKEN = "https://media.example.org/broken.mp3";
    private final Host host = new Host();
    /**
     * Counts requests that reached the status handler, including ones still waiting on the gate.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Holds every status reply until counted down. A count of one means a second countDown, as in
     * close(), changes nothing.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private ActivityController<?> controller;
    private HttpServer server;

    @After
    public void close() {
        if (controller != null) {
            // Takes the activity through its remaining lifecycle so dialogs and background work
            // from one test do not leak into the next.
            controller.pause().stop().destroy();
        }
        if (server != null) {
            // Opening the gate first lets a handler blocked in await() finish; stop(0) then closes
            // without waiting.
            gate.countDown();
            server.stop(0);
        }
    }

    /** Writes the saved playlist the screen loads: its id, then uri, title and type of each track. */
    static void playlist(String... tracks) throws Exception {
        JSONArray items = new JSONArray();
        // Arguments are read in threes, so a count that is not a multiple of three throws on the
        // missing element. Every track gets the same description, "Notes".
        for (int i = 0; i < tracks.length; i += 3) {
            items.put(new JSONObject().put("uri", tracks[i]).put("title", tracks[i + 1]).put("type", tracks[i + 2])
                    .put("description", "Notes"));
        }
        // Mode 0 is private and replaces any earlier file, so each call writes exactly the given
        // tracks. The id is fixed at "p".
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Audio472668_playlist.json", 0)) {
            out.write(new JSONObject().put("savedAt", System.currentTimeMillis()).put("id", "p").put("items", items).toString().getBytes());
        }
    }

    static Audio472668 open(Host host, ActivityController<?> controller) {
        Audio472668 screen = (Audio472668) controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The list must hold at least one row before item() can ask a row for its context menu.
        host.until(() -> list.getChildCount() > 0);
        return screen;
    }

    /** The item of that group in the row's context menu, or null. */
    static MenuItem item(Activity screen, int row, int group) {
        // Builds the menu the same way a long press would, by letting the row's view fill a fresh
        // ContextMenuBuilder.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private Audio472668 launch() throws Exception {
        controller = host.launch();
        return open(host, controller);
    }

    /** The shown info dialog: title, then each section's text or "-" when hidden. */
    private String info() {
        host.until(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder s = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
        int[] ids = {R.id.artist_heading, R.id.artist_text, R.id.album_heading, R.id.album_text, R.id.year_heading,
                R.id.year_text, R.id.shoutcast_heading, R.id.shoutcast_text, R.id.description_heading, R.id.description_text};
        for (int i = 0; i < ids.length; i += 2) {
            TextView text = dialog.findViewById(ids[i + 1]);
            // Visibility constants add up: VISIBLE is 0 and GONE is 8. So 0 means heading and text
            // both show, and 16 means both are hidden ("-"). Any other mix, such as 8 for a hidden
            // heading over a visible text, gives "?" and fails the assertion.
            int shown = dialog.findViewById(ids[i]).getVisibility() + text.getVisibility();
            s.append('|').append(shown == 0 ? text.getText() : shown == 2 * View.GONE ? "-" : "?");
        }
        return s.toString();
    }

    static HttpServer serve(String path, HttpHandler handler) throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the default. The real port
        // is read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, handler);
        server.start();
        return server;
    }

    private void serve(String body, String title) throws Exception {
        server = serve("/7.html", exchange -> {
            hits.incrementAndGet();
            try {
                // The reply waits here, on the server's thread, until the test or close() opens
                // the gate.
                gate.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // The declared length is body.length(), and the bodies used here are plain ASCII.
            exchange.sendResponseHeaders(200, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        // Row 0 is a STREAM on this server carrying the given title, and row 1 is the broken URL
        // entry.
        playlist("http://127.0.0.1:" + server.getAddress().getPort() + "/live", title, "STREAM", BROKEN, "Broken", "URL");
    }

    /** Tags come from the asset's file descriptor and the web file's address; empty sections are hidden. */
    @Test
    public void assetAndWebFileShowTheirTagsAndDescription() throws Exception {
        // Every file descriptor maps to the key "asset", so the tags added under that key reach
        // the bundled tone the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // An empty title tag leaves the dialog title at the track's own name, "Test tone".
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_TITLE, "");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "Tuner");
        String web = "https://media.example.org/audio/sample.mp3";
        ShadowMediaMetadataRetriever.addMetadata(web, METADATA_KEY_TITLE, "Sample");
        ShadowMediaMetadataRetriever.addMetadata(web, METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(web, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(web, METADATA_KEY_YEAR, "2001");
        Audio472668 screen = launch();
        screen.onContextItemSelected(item(screen, 0, 6));
        // Right after the menu choice the latest dialog is the progress dialog, before the tags
        // arrive.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("Test tone|Tuner|-|-|-|Half a second of a 440 Hz tone, shipped with the app", info());
        // The info dialog is cancelled so the next menu choice starts from a fresh dialog.
        ShadowDialog.getLatestDialog().cancel();
        screen.onContextItemSelected(item(screen, 1, 6));
        assertEquals("Sample|Band|Album|2001|-|An audio file on the web", info());
    }

    /** The stream's /7.html status follows the playlist title; commas stay in the song title. */
    @Test
    public void liveStreamShowsTheServersStatus() throws Exception {
        // The gate opens before serving, so the status reply comes back at once.
        gate.countDown();
        serve("<html><body>12,1,40,100,30,128,Song, with commas &amp; more</body></html>", "Radio");
        Audio472668 screen = launch();
        screen.onContextItemSelected(item(screen, 0, 6));
        String n = System.getProperty("line.separator");
        // Traced from the body: fields 12, 40, 100, 30 and 128 fill listeners, peak, maximum,
        // unique and bitrate. Everything after the sixth comma stays the song, with its entity
        // decoded. The title becomes "Radio", a blank line, then the song.
        assertEquals("Radio" + n + n + "Song, with commas & more|-|-|-|Stream is online" + n + "Listeners: 12 (30 unique)" + n
                + "Peak listeners: 40" + n + "Maximum listeners: 100" + n + "Bitrate: 128 kbps|Notes", info());
    }

    /** A failing address is not asked again, even after recreation; as on a tag failure, only title and description show. */
    @Test
    public void failingStreamIsRememberedAndNotAskedAgain() throws Exception {
        gate.countDown();
        // An empty title makes the dialog fall back to "Untitled track", and the body cannot be
        // parsed as a status line.
        serve("not a status line", "");
        Audio472668 screen = launch();
        screen.onContextItemSelected(item(screen, 0, 6));
        assertEquals("Untitled track|-|-|-|-|Notes", info());
        ShadowDialog.getLatestDialog().cancel();
        controller.recreate();
        screen = open(host, controller);
        screen.onContextItemSelected(item(screen, 0, 6));
        assertEquals("Untitled track|-|-|-|-|Notes", info());
        // One hit across two requests and a recreation shows the failed address was kept, not
        // fetched again.
        assertEquals(1, hits.get());
        ShadowDialog.getLatestDialog().cancel();
        // The exception is registered on the data source built from the same address, so only that
        // retriever call fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(BROKEN), new IllegalArgumentException());
        screen.onContextItemSelected(item(screen, 1, 6));
        assertEquals("Broken|-|-|-|-|Notes", info());
    }

    /** Cancelling the progress dialog drops the fetch: its answer opens no dialog. */
    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        // The gate stays closed here, so the fetch is still waiting when the progress dialog is
        // cancelled.
        serve("1,1,1,1,1,1,Song", "Radio");
        Audio472668 screen = launch();
        screen.onContextItemSelected(item(screen, 0, 6));
        host.until(() -> hits.get() == 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // Opening the gate now lets the late reply arrive after the cancel.
        gate.countDown();
        // The condition never becomes true, so the host keeps running for the full 500 before
        // going on.
        host.run(() -> false, 500);
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        // After the cancel, the screen no longer holds the fetch task.
        assertNull(screen.trackInfoTask);
    }

    /** A fetch under way is restarted by the recreated screen, which has no playlist yet; the open dialog comes back. */
    @Test
    public void fetchAndOpenDialogSurviveRecreation() throws Exception {
        // No playlist file is written, so row 0 is the bundled "Test tone" with its own
        // description.
        Audio472668 screen = launch();
        screen.onContextItemSelected(item(screen, 0, 6));
        controller.recreate();
        String shown = "Test tone|-|-|-|-|Half a second of a 440 Hz tone, shipped with the app";
        assertEquals(shown, info());
        controller.recreate();
        assertEquals(shown, info());
    }

    /** Status lines with too few fields or a field that is not a number are refused. */
    @Test
    public void parserRefusesMalformedLines() {
        // Six fields without a song is one too few, and "x" in a numeric field is refused.
        assertNull(ShoutcastMetadata.parse("1,1,1,1,1,1"));
        assertNull(ShoutcastMetadata.parse("1,x,1,1,1,1,Song"));
    }
}
