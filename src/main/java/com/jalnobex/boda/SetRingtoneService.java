package com.jalnobex.boda;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the system's ringtone, notification sound or alarm sound. The track is copied
 * into the shared folder for that sound type under its own file name (an existing file of that
 * name is replaced): an asset from the app's assets, under the playlist folder when one is given,
 * or a web file downloaded. The copy is added to the media store as that type only and made the
 * default for the type. RINGTONE_SET is then broadcast locally; any failing step, a live
 * stream or an unknown type included, broadcasts ERROR instead and deletes the copy.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.jalnobex.boda.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.jalnobex.boda.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.jalnobex.boda.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.jalnobex.boda.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.jalnobex.boda.SetRingtoneService.ERROR";
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        File file = null;
        try {
            if (item == null || item.uri == null || item.type.isLiveStream()) {
                throw new IOException("No file to set");
            }
            String name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null || name.length() == 0) {
                throw new IOException("No file name in " + item.uri);
            }
            File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create " + directory);
            }
            file = new File(directory, name);
            copyTrack(item, folder, file);
            Uri uri = addToMediaStore(item, file, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(new Intent(ACTION_RINGTONE_SET));
        } catch (Exception e) {
            e.printStackTrace();
            if (file != null) {
                file.delete();
            }
            broadcast(new Intent(ACTION_ERROR));
        }
    }

    /**
     * The shared folder for each RingtoneManager type; any other type is refused.
     */
    private static String getDirectoryName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return Environment.DIRECTORY_RINGTONES;
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Assets are opened under the playlist's folder, as the screen opens them. Anything else must
     * be a web address answering 200.
     */
    private void copyTrack(AudioItem item, String folder, File file) throws IOException {
        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset()) {
            in = getAssets().open(item.assetPath(folder));
        } else if (item.isWebUrl()) {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
            }
            in = connection.getInputStream();
        } else {
            throw new IOException("Not an asset or a web file: " + item.uri);
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A row left for the same path by an earlier setting is replaced. The title is the item's,
     * or the file name when it has none; the MIME type comes from the file's extension, audio/mpeg
     * when that is unknown.
     */
    private Uri addToMediaStore(AudioItem item, File file, int type) throws IOException {
        String path = file.getAbsolutePath();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(file.getName()).toLowerCase());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            throw new IOException("The media store refused " + path);
        }
        return uri;
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
