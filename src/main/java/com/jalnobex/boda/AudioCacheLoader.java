package com.jalnobex.boda;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files folder into a new AudioCacheMap, one file at a time on
 * the IntentService worker. Every answer echoes FILENAME and MERGE_AND_DELETE, which the loader
 * itself does not act on: AudioCacheService merges and deletes on LOADED.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Set when the service is destroyed while a file is read; that load answers CANCELLED and its
     * map is dropped.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * A missing file answers FILE_NOT_FOUND, an empty name or a file that is not a cache file
     * ERROR. On success the map is registered under the file's name before LOADED is sent, so
     * receivers find it through AudioCacheService.getCacheMap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.jalnobex.boda.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.jalnobex.boda.extra.MERGE_AND_DELETE", false);
        if (filename == null || filename.length() == 0) {
            broadcast("com.jalnobex.boda.AudioCacheLoader.broadcast.ERROR", filename, mergeAndDelete);
            return;
        }
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            broadcast("com.jalnobex.boda.AudioCacheLoader.broadcast.FILE_NOT_FOUND", filename, mergeAndDelete);
            return;
        }
        try {
            AudioCacheMap map = AudioCacheMap.readFrom(file);
            if (cancelled) {
                broadcast("com.jalnobex.boda.AudioCacheLoader.broadcast.CANCELLED", filename, mergeAndDelete);
                return;
            }
            AudioCacheService.registerCacheMap(filename, map);
            broadcast("com.jalnobex.boda.AudioCacheLoader.broadcast.LOADED", filename, mergeAndDelete);
        } catch (FileNotFoundException e) {
            broadcast("com.jalnobex.boda.AudioCacheLoader.broadcast.FILE_NOT_FOUND", filename, mergeAndDelete);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.jalnobex.boda.AudioCacheLoader.broadcast.ERROR", filename, mergeAndDelete);
        }
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.jalnobex.boda.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.jalnobex.boda.extra.MERGE_AND_DELETE", mergeAndDelete);
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
