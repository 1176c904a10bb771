/*
 * Drives the playback screen and AudioService together under Robolectric. It checks what a user
 * sees and what the service reports for taps, control buttons, the options and context menus,
 * track ends and failing sources. Most tests launch the screen through start(), wait through
 * host.until for the service or the views to reach a state, and then assert. record() turns
 * state-change broadcasts into "State Title" strings, so a test can compare the exact order of
 * transitions. setUp gives sources their durations through ShadowMediaPlayer, and tearDown
 * unregisters every recorder and destroys any launched screen.
 */
package com.jalnobex.boda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Source of the row titled "Web sample" (row 1); the share text ends with it after something
     * has played.
     */
    private static final String WEB = "https://media.example.org/audio/sample.mp3";
    private Host host;
    private AudioService service;
    /**
     * Set by start() and replaced whenever a test starts again, so tearDown destroys only the
     * latest screen.
     */
    private ActivityController<Audio472668> controller;
    private Audio472668 screen;
    private RecyclerView list;
    /**
     * Duration in ms that the provider in setUp reports for any source it is asked about. The
     * lambda reads this field at each call, so assigning it in a test changes sources prepared
     * afterwards.
     */
    private int duration = 60000;
    /**
     * Holds every receiver record() registers, so tearDown can unregister them; each played() call
     * adds one.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        service = host.service(AudioService.class);
        // 65000 ms is the total of 1:05 that tappingARowPlaysIt expects; the second argument is
        // the shadow's preparation delay in ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WEB), new ShadowMediaPlayer.MediaInfo(65000, 200));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    @After
    public void tearDown() {
        receivers.forEach(LocalBroadcastManager.getInstance(host.app)::unregisterReceiver);
        // controller stays null in trackEndsFollowRepeatAndShuffle, which never launches the
        // screen.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** A tapped row plays: Preparing then Playing, its title, total and moving time, pause shown, row current. */
    @Test
    public void tappingARowPlaysIt() {
        // Recording starts before the tap, so the first Preparing broadcast is caught.
        List<String> states = record();
        start(-1);
        // Row 1 is "Web sample", row 0 is "Test tone" and row 2 is "Live radio", as the titles
        // asserted across this class show.
        list.getChildAt(1).performClick();
        // Waiting until the elapsed label leaves 0:00 makes sure a position update has reached the
        // screen before the seek bar is read.
        host.until(() -> service.isPlaying() && !"0:00".equals(text(R.id.time_current)));
        assertEquals(Arrays.asList("Preparing Web sample", "Playing Web sample"), states);
        assertEquals("Web sample", text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        // Progress is in ms (30000 shows as 0:30 below), so 1000 means the bar has moved at least
        // one second.
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(list.getChildAt(1).isActivated());
        assertFalse(list.getChildAt(0).isActivated());
    }

    /** Pause (the time blinks), play, next, prev, a seek bar drag and the menu's Stop. */
    @Test
    public void controlsPauseBlinkPlayNextPrevSeekAndStop() {
        List<String> states = record();
        start(-1);
        list.getChildAt(0).performClick();
        host.until(service::isPlaying);
        // While paused, the elapsed label blinks: the test waits first for its invisible phase and
        // then for it to reappear.
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        host.until(() -> service.isPaused() && time.getVisibility() == View.INVISIBLE);
        host.until(() -> time.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        host.until(service::isPlaying);
        // Next from row 0 moves to row 1 and prev brings it back; each change goes through
        // Preparing again.
        click(R.id.next);
        host.until(() -> service.isPlaying() && "Web sample".equals(text(R.id.track_title)));
        click(R.id.prev);
        host.until(() -> service.isPlaying() && "Test tone".equals(text(R.id.track_title)));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // fromUser true mimics a drag. The label shows 0:30 at once, while the service position
        // only catches up afterwards.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        assertEquals("0:30", text(R.id.time_current));
        host.until(() -> service.getCurrentPosition() >= 30000);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.until(() -> service.isStopped() && "0:00".equals(text(R.id.time_current)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Pause and resume add no Preparing entry, but each track change does.
        assertEquals(Arrays.asList("Preparing Test tone", "Playing Test tone", "Paused Test tone", "Playing Test tone",
                "Preparing Web sample", "Playing Web sample", "Preparing Test tone", "Playing Test tone", "Stopped Test tone"),
                states);
    }

    /** Shuffle and repeat from the buttons (toasts) and the menu (checked) reach the service and come back at the next start. */
    @Test
    public void shuffleAndRepeatAreSetStoredAndRestored() throws Exception {
        start(-1);
        // Each indicator click sets a mode on the service and shows it in a toast.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // A fresh MenuBuilder is filled through the activity's own callbacks, so the checked state
        // of the items can be read.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // With the screen destroyed and a new Host and service built, the modes can only come back
        // from stored state.
        controller.pause().stop().destroy();
        host = new Host();
        service = host.service(AudioService.class);
        start(-1);
        host.until(() -> service.getPlaylist() != null);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    /** At a track's end: repeat off moves on and stops after the last; one repeats; all wraps; shuffle follows its order. */
    @Test
    public void trackEndsFollowRepeatAndShuffle() {
        // Sources without their own entry now last 100 ms, so the playlist's tracks end quickly.
        duration = 100;
        // With repeat off, each track plays once and the run ends on Stopped, giving only three
        // Preparing entries.
        assertEquals("012", played(Playlist.RepeatMode.OFF));
        // ONE_TRACK restarts track 0 until played() cuts it off at four; ALL_TRACKS wraps from 2
        // back to 0; the shuffle order 2, 0, 1 is followed as given.
        assertEquals("0000", played(Playlist.RepeatMode.ONE_TRACK));
        assertEquals("0120", played(Playlist.RepeatMode.ALL_TRACKS));
        assertEquals("201", played(Playlist.RepeatMode.OFF, 2, 0, 1));
    }

    /** The AutoPlayTrack extra plays that track once the service is connected. */
    @Test
    public void autoPlayTrackPlaysOnStart() {
        // 1 is the row index of "Web sample"; every other test in this class passes -1.
        start(1);
        host.until(() -> service.isPlaying() && "Web sample".equals(text(R.id.track_title)));
    }

    /** Context menu: 14 plays, 18 seeks to 0 and clears the stored position, 16 pauses, 17 stops. */
    @Test
    public void contextMenuPlaysRestartsPausesAndStops() {
        // The cache service holds each track's stored position; the test sets one so that option
        // 18 has something to clear.
        AudioCacheService cache = host.service(AudioCacheService.class);
        start(-1);
        choose(1, 14);
        host.until(() -> service.isPlaying() && service.getCurrentPosition() > 500);
        cache.setItemProgress(WEB, 4000);
        choose(1, 18);
        host.until(() -> service.getCurrentPosition() < 100);
        assertEquals(0, cache.getCacheItem(WEB).progress);
        choose(1, 16);
        host.until(service::isPaused);
        choose(1, 17);
        host.until(service::isStopped);
    }

    /** A track left at 0:20 goes on from there when tapped again; Play from the start (18) on it while another plays clears that. */
    @Test
    public void aTrackGoesOnFromWhereItWasLeft() {
        start(-1);
        list.getChildAt(0).performClick();
        host.until(service::isPlaying);
        // Seeking to 20000 ms and then pausing leaves 0:20 as this track's position when the user
        // switches to another row.
        service.seekTo(20000);
        click(R.id.pause);
        host.until(service::isPaused);
        list.getChildAt(1).performClick();
        host.until(() -> service.isPlaying() && "Web sample".equals(service.getNowPlayingText()));
        list.getChildAt(0).performClick();
        host.until(() -> service.isPlaying() && "Test tone".equals(service.getNowPlayingText()));
        // Tapping row 0 again resumes at 0:20 or later instead of at the beginning.
        assertTrue(service.getCurrentPosition() >= 20000);
        list.getChildAt(1).performClick();
        host.until(() -> service.isPlaying() && "Web sample".equals(service.getNowPlayingText()));
        // Option 18 on row 0 while row 1 plays must clear row 0's stored 0:20.
        choose(0, 18);
        // Waits for the list's pending layout, so getChildAt(0) refers to a laid-out row before it
        // is tapped.
        host.until(() -> !list.isLayoutRequested());
        list.getChildAt(0).performClick();
        host.until(() -> service.isPlaying() && "Test tone".equals(service.getNowPlayingText()));
        assertTrue(service.getCurrentPosition() < 20000);
    }

    /** Share sends the title, then what plays, then the current track; go to current track toasts. */
    @Test
    public void shareAndGoToCurrentTrack() {
        start(-1);
        assertEquals("Listening to Audio", shared());
        list.getChildAt(1).performClick();
        host.until(service::isPlaying);
        assertEquals("Listening to Web sample " + WEB, shared());
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.until(service::isStopped);
        // After a stop, the share text still names the last track together with its source.
        assertEquals("Listening to Web sample " + WEB, shared());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    /** A service playing another screen's playlist leaves the controls idle through its broadcasts. */
    @Test
    public void anotherPlaylistLeavesTheControlsAlone() {
        // A playlist built by the test rather than the screen, with two tracks titled A and B; its
        // first source is the same one the screen uses for "Web sample".
        Playlist other = new Playlist.Builder("other", "Other")
                .addTracks(new String[] {WEB, "http://other.example.org/2"}, new String[] {"A", "B"}, null, null).build();
        // The service is given this playlist and started through intents before the screen exists.
        service.setPlaylist(other);
        send("PLAY");
        host.until(service::isPlaying);
        start(-1);
        // PAUSE and NEXT arrive while the screen is shown; NEXT moves to B and plays, and the
        // screen's controls must stay idle.
        send("PAUSE");
        send("NEXT");
        host.until(() -> service.isPlaying() && "B".equals(service.getNowPlayingText()));
        // assertSame confirms the screen did not replace the service's playlist when it started.
        assertSame(other, service.getPlaylist());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
    }

    /** The shown status comes back when the screen is recreated. */
    @Test
    public void statusSurvivesRecreation() {
        start(-1);
        list.getChildAt(1).performClick();
        host.until(service::isPlaying);
        click(R.id.pause);
        host.until(service::isPaused);
        // recreate() builds a new activity instance, so screen must be fetched again.
        controller.recreate();
        screen = controller.get();
        // Paused time blinks, so reaching its invisible phase shows that the recreated screen
        // knows playback is paused.
        host.until(() -> "Web sample".equals(text(R.id.track_title))
                && screen.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /** A source that fails is tried three times more, then the ERROR message shows. */
    @Test
    public void badSourceShowsTheErrorAfterRetries() {
        // Setting this source as the data source throws IOException in the shadow.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://stream.example.org:8000/live"), new IOException());
        List<String> states = record();
        start(-1);
        list.getChildAt(2).performClick();
        host.until(() -> "Unable to play Live radio".equals(text(R.id.track_title)));
        // Four Preparing entries: the first attempt plus three retries.
        assertEquals(4, Collections.frequency(states, "Preparing Live radio"));
        assertTrue(service.isStopped());
    }

    /**
     * Launches from the package's launch intent with the AutoPlayTrack extra. setup() takes the
     * activity through create, start and resume, and the wait for three rows means the playlist is
     * shown before any row is tapped.
     */
    private void start(int autoPlayTrack) {
        Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        controller = Robolectric.buildActivity(Audio472668.class, intent.putExtra("AutoPlayTrack", autoPlayTrack)).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        host.until(() -> list.getChildCount() == 3);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    /**
     * Starts AudioService with an explicit component and an action built from the prefix; for
     * example, "PLAY" gives com.jalnobex.boda.audio.action.PLAY.
     */
    private void send(String action) {
        host.app.startService(new Intent("com.jalnobex.boda.audio.action." + action, null, host.app, AudioService.class));
    }

    /**
     * Collects "State Title" strings. The title is read from the service when the broadcast is
     * delivered, not from the broadcast itself, so it names whichever item is current at that
     * moment.
     */
    private List<String> record() {
        List<String> states = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.jalnobex.boda.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receivers.add(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.jalnobex.boda.extra.STATE") + " " + service.getCurrentItem().title);
            }
        });
        // The receiver just added is the last element; registering it with LocalBroadcastManager
        // means only broadcasts sent through that manager reach it.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receivers.get(receivers.size() - 1), filter);
        return states;
    }

    private void choose(int row, int group) {
        screen.onContextItemSelected(TrackInfoTest.item(screen, row, group));
    }

    /**
     * Clicking Share starts an activity through the app. The helper consumes that intent, checks
     * that it is ACTION_SEND and returns its text, so each call reads one new share.
     */
    private String shared() {
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Plays a fresh three-track playlist titled "0", "1" and "2" with the given repeat mode and
     * optional shuffle order, and returns the titles of the first Preparing entries, at most four.
     */
    private String played(Playlist.RepeatMode repeat, Integer... order) {
        Playlist playlist = new Playlist.Builder("rules", "Rules").addTracks(
                new String[] {"http://h/0", "http://h/1", "http://h/2"}, new String[] {"0", "1", "2"}, null, null).build();
        playlist.repeatMode = repeat;
        // Without an order, the playlist keeps its default shuffle mode; with one, shuffle is
        // switched on and that exact order is used.
        if (order.length > 0) {
            playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            playlist.shuffleOrder = Arrays.asList(order);
        }
        service.setPlaylist(playlist);
        List<String> states = record();
        send("PLAY");
        // Stops waiting after four Preparing broadcasts, which is enough to tell ONE_TRACK from
        // ALL_TRACKS, or at the first Stopped, when repeat off runs out of tracks.
        host.until(() -> states.stream().filter(s -> s.startsWith("Preparing")).count() >= 4
                || states.stream().anyMatch(s -> s.startsWith("Stopped")));
        // STOP ends an endless repeat, so the next call starts from a stopped service.
        send("STOP");
        host.until(service::isStopped);
        // substring(10) drops "Preparing " (nine letters plus the space): "Preparing 2" becomes
        // "2", and joining the titles gives, for example, "0120".
        return states.stream().filter(s -> s.startsWith("Preparing")).limit(4).map(s -> s.substring(10))
                .collect(Collectors.joining());
    }
}
