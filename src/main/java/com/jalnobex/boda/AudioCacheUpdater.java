package com.jalnobex.boda;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the service's current one. The map
 * registered under AUDIO_CACHE_FILENAME is used when there is one, else the file is read (or a
 * new map is begun when there is no file); the entry becomes DOWNLOADED and saved with PATH, and
 * the file is written again. Started with startForegroundService, like AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Differs from the saver's and the download notification's ids.
     */
    private static final int NOTIFICATION_ID = 0x4ac5a2;
    private LocalBroadcastManager broadcaster;
    /**
     * Set when the service is destroyed before the running update wrote its file.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * SAVED carries KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, so AudioCacheService can start the
     * playback; ERROR (missing extras, unreadable file, failed write) and CANCELLED carry KEY.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent != null ? intent.getStringExtra("com.jalnobex.boda.extra.KEY") : null;
        try {
            if (intent == null || !"com.jalnobex.boda.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
                return;
            }
            String filename = intent.getStringExtra("com.jalnobex.boda.extra.AUDIO_CACHE_FILENAME");
            String path = intent.getStringExtra("com.jalnobex.boda.extra.PATH");
            if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                    || path == null || path.length() == 0) {
                broadcast("com.jalnobex.boda.AudioCacheUpdater.broadcast.ERROR", key);
                return;
            }
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
            }
            if (cancelled) {
                broadcast("com.jalnobex.boda.AudioCacheUpdater.broadcast.CANCELLED", key);
                return;
            }
            map.setPath(key, path);
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            map.writeTo(file);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.jalnobex.boda.AudioCacheUpdater.broadcast.SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.jalnobex.boda.extra.KEY", key);
            broadcastIntent.putExtra("com.jalnobex.boda.extra.PATH", path);
            broadcastIntent.putExtra("com.jalnobex.boda.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.jalnobex.boda.extra.AUTOPLAY", false));
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.jalnobex.boda.extra.AUTOPLAY_INTENT");
            if (autoPlayIntent != null) {
                broadcastIntent.putExtra("com.jalnobex.boda.extra.AUTOPLAY_INTENT", autoPlayIntent);
            }
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.jalnobex.boda.AudioCacheUpdater.broadcast.ERROR", key);
        } finally {
            stopForeground(true);
        }
    }

    private void broadcast(String action, String key) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.jalnobex.boda.extra.KEY", key);
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
