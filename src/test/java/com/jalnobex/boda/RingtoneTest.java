/*
 * Checks setting a playlist track as the ringtone, notification or alarm sound from the context
 * menu, together with the two grants this needs: the WRITE_SETTINGS app op and the external
 * storage write permission. setUp installs a test media provider that records the last inserted
 * row, mounts external storage, withholds WRITE_SETTINGS and collects the service's result
 * broadcasts. Each test opens the track screen, picks a context item by row and group, and answers
 * the dialog, the settings screen or the permission request. It then checks the outcome through
 * assertSet or the toasts shown. close() destroys the screen and stops the local HTTP server if a
 * test started one.
 */
package com.jalnobex.boda;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Host host = new Host();
    /**
     * Result broadcasts of SetRingtoneService in arrival order; assertSet takes them from the
     * front.
     */
    private final List<Intent> results = new ArrayList<>();
    private ActivityController<?> controller;
    private Audio472668 screen;
    private HttpServer server;
    /**
     * Values of the last insert into the test media provider, checked by assertSet.
     */
    private ContentValues row;
    /**
     * Uri the provider returned for that insert; the type's system default must equal it.
     */
    private Uri inserted;

    @Before
    public void setUp() {
        // A provider for the "media" authority: query returns no cursor, and insert only records
        // the values and answers with the table Uri plus "/1".
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() {
                return true;
            }

            public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                return null;
            }

            public String getType(Uri uri) {
                return "audio/mpeg";
            }

            public Uri insert(Uri uri, ContentValues values) {
                row = values;
                return inserted = Uri.withAppendedPath(uri, "1");
            }

            public int delete(Uri uri, String where, String[] args) {
                return 0;
            }

            public int update(Uri uri, ContentValues values, String where, String[] args) {
                return 0;
            }
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Starting with the op ERRORED means a test gets WRITE_SETTINGS only by calling
        // writeSettings with MODE_ALLOWED.
        writeSettings(AppOpsManager.MODE_ERRORED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @After
    public void close() {
        // Every test calls open(), so controller is set by the time this runs.
        controller.pause().stop().destroy();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Changes the WRITE_SETTINGS app op for this app's uid and package in the shadow
     * AppOpsManager.
     */
    private void writeSettings(int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), mode);
    }

    private void open() throws Exception {
        controller = host.launch();
        screen = TrackInfoTest.open(host, controller);
    }

    private void choose(int row, int group) {
        screen.onContextItemSelected(TrackInfoTest.item(screen, row, group));
    }

    private void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.run(() -> false, 50);
    }

    /**
     * Checks that the last request asked for storage alone. For a grant, the permission is granted
     * in the shadow first so that later checks see it, and then the result is fed to the
     * activity's callback.
     */
    private void answer(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        if (result == PERMISSION_GRANTED) {
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
    }

    /** The copy in the type's folder, its media store row and the type's system default. */
    private void assertSet(int type, String folder, String name, byte[] bytes) throws Exception {
        // Waits for a broadcast and consumes the oldest one, so two successive assertSet calls
        // check two results in order.
        host.until(() -> !results.isEmpty());
        Intent result = results.remove(0);
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, result.getAction());
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        assertEquals(file.getAbsolutePath(), row.getAsString(Media.DATA));
        // Exactly one of the three flags is true: the one matching type.
        assertEquals(type == TYPE_RINGTONE, row.getAsBoolean(Media.IS_RINGTONE));
        assertEquals(type == TYPE_NOTIFICATION, row.getAsBoolean(Media.IS_NOTIFICATION));
        assertEquals(type == TYPE_ALARM, row.getAsBoolean(Media.IS_ALARM));
        // The type's default must point at the row just inserted.
        assertEquals(inserted, RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
    }

    /** Ringtone of the asset: WRITE_SETTINGS through the settings screen, then the storage request. */
    @Test
    public void ringtoneOfTheAssetAsksForBothGrantsThenIsSet() throws Exception {
        open();
        // Group 1 on row 0 asks for the asset track as the ringtone.
        choose(0, 1);
        // Accepting the dialog opens the system's WRITE_SETTINGS screen for a result.
        click(BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The op is allowed before RESULT_OK is delivered, as the user would grant it on that
        // screen; only then does the storage request follow.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        answer(PERMISSION_GRANTED);
        // The expected bytes come from the asset itself.
        try (InputStream in = host.app.getAssets().open("tone.wav")) {
            assertSet(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone.wav", in.readAllBytes());
        }
    }

    /** The web file is downloaded: as notification sound after the rationale dialog, then as alarm at once. */
    @Test
    public void webFileIsSetAsNotificationAndAlarmSound() throws Exception {
        byte[] bytes = "ID3 sound".getBytes();
        // A local server on an ephemeral port returns fixed bytes, so the downloaded copy can be
        // compared exactly.
        server = TrackInfoTest.serve("/sound.mp3", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        TrackInfoTest.playlist("http://127.0.0.1:" + server.getAddress().getPort() + "/sound.mp3", "Sound", "URL");
        // WRITE_SETTINGS is allowed up front, so no settings screen appears; the rationale flag
        // makes the dialog appear before the storage request.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        open();
        choose(0, 2);
        click(BUTTON_POSITIVE);
        answer(PERMISSION_GRANTED);
        assertSet(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "sound.mp3", bytes);
        // With storage already granted, the alarm sound is set without any dialog or request.
        choose(0, 3);
        assertSet(TYPE_ALARM, Environment.DIRECTORY_ALARMS, "sound.mp3", bytes);
    }

    /** A live stream, a ringtone without telephony and missing storage are refused with their messages. */
    @Test
    public void refusalsShowTheirMessages() throws Exception {
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(STORAGE);
        open();
        // Row 2 is the live stream.
        choose(2, 3);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        // The ringtone item is taken while telephony is present, because once the phone type is
        // NONE the menu no longer offers it.
        MenuItem ringtone = TrackInfoTest.item(screen, 0, 1);
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(TrackInfoTest.item(screen, 0, 1));
        // Selecting the earlier item still reaches the check, which refuses it.
        screen.onContextItemSelected(ringtone);
        assertEquals("This device has no phone, so it has no ringtone to set.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, 2);
        assertEquals("Unable to set the notification sound: no external storage is available.",
                ShadowToast.getTextOfLatestToast());
        // None of these refusals started the service.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    /** Declining the dialog, returning without the grant or denying storage clears the request. */
    @Test
    public void decliningClearsThePendingRequest() throws Exception {
        open();
        choose(0, 1);
        click(BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        // Cancelling the settings screen without a grant drops the pending ringtone request.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // A later RESULT_OK with the same request code, now with the grant, must not revive that
        // request.
        screen.onActivityResult(settings.requestCode, Activity.RESULT_OK, null);
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(1, 2);
        // Declining the dialog for the notification sound also leaves nothing pending.
        click(BUTTON_NEGATIVE);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        screen.onActivityResult(settings.requestCode, Activity.RESULT_OK, null);
        // No storage request was made through any of the steps above.
        assertNull(shadowOf(screen).getLastRequestedPermission());
        // With WRITE_SETTINGS allowed, the alarm choice goes straight to the storage request,
        // which is denied.
        choose(0, 3);
        answer(PERMISSION_DENIED);
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    /** Share sends the listening-to text; the recreated screen, with no playlist yet, shows the error. */
    @Test
    public void shareSendsTheListeningToText() throws Exception {
        open();
        // Group 4 on row 1 shares the web track.
        MenuItem share = TrackInfoTest.item(screen, 1, 4);
        screen.onContextItemSelected(share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Web sample https://media.example.org/audio/sample.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));
        // The item from the old instance is passed to the recreated screen, which has no playlist
        // yet.
        controller.recreate();
        controller.get().onContextItemSelected(share);
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
    }
}
