package com.jalnobex.boda;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files folder. It is started with startForegroundService, so every start enters the
 * foreground at once and each finished save leaves it again.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheService's R.id.audio_download_notification, so leaving the
     * foreground here never removes the download notification.
     */
    private static final int NOTIFICATION_ID = 0x4ac5a1;
    private LocalBroadcastManager broadcaster;
    /**
     * Set when the service is destroyed before the running save wrote its file; that save
     * answers CANCELLED and writes nothing.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Creates the "audio_cache" channel when AudioCacheService has not yet, then posts a small
     * "saving" notification as the service's foreground notification.
     */
    static void startInForeground(Service service, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null
                && notificationManager.getNotificationChannel("audio_cache") == null) {
            notificationManager.createNotificationChannel(new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_cache_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        service.startForeground(notificationId, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * No map under the name, an empty name or a failed write answers ERROR and leaves any older
     * file in place.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent != null ? intent.getStringExtra("com.jalnobex.boda.extra.FILENAME") : null;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (cancelled) {
                broadcast("com.jalnobex.boda.AudioCacheSaver.broadcast.CANCELLED", filename);
            } else if (map == null) {
                broadcast("com.jalnobex.boda.AudioCacheSaver.broadcast.ERROR", filename);
            } else {
                map.writeTo(getFileStreamPath(filename));
                broadcast("com.jalnobex.boda.AudioCacheSaver.broadcast.SAVED", filename);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.jalnobex.boda.AudioCacheSaver.broadcast.ERROR", filename);
        } finally {
            stopForeground(true);
        }
    }

    private void broadcast(String action, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.jalnobex.boda.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
