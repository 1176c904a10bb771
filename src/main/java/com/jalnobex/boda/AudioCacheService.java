/*
 * Keeps a registry of audio cache maps keyed by file name and one current map. It runs downloads,
 * saves and loads of those maps by starting helper services and listening for their local
 * broadcasts. Requests come in through onStartCommand or through direct calls from bound clients:
 * download starts FileDownloader and marks the item QUEUED, while save and load start
 * AudioCacheSaver and AudioCacheLoader, and a second request for a name already in flight is
 * refused. Four inner receivers turn helper results into item status changes and
 * AudioCache.broadcast events. activeDownloads and pendingDownloads control the foreground
 * download notification, and when the count drops to zero the current map is saved if any status
 * change or load came after the last successful save started.
 */
package com.jalnobex.boda;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheCallback, and onBind wraps this instance in a ServiceBinder, so bound clients
 * call its public and package methods directly rather than through intents.
 */
public class AudioCacheService extends Service implements CacheCallback {
    /**
     * Shared by every instance and by static callers, keyed by cache map file name.
     * registerCacheMap creates it as a ConcurrentHashMap on the first call with a non-empty name,
     * so until then it is null and getCacheMap returns null for every name.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    /**
     * All broadcasts sent and received by this service go through this manager, so only receivers
     * registered in the same process see them.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When non-null, it is told of each item status change after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private CacheCallback.StatusListener statusListener;
    /**
     * Name of the map whose save is in flight, or empty. startSaver refuses a second save under
     * the same name, and AudioCacheSaverReceiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the map whose load is in flight, or empty. loadFile refuses a second load of the
     * same name, and the loader receiver matches CANCELLED and error results against it.
     */
    private String loadingFilename;
    /**
     * Name under which cacheMap belongs; empty means no file is current. Each download is tagged
     * with it, and the receivers compare the tag with it to decide where a result is recorded.
     */
    String currentFilename = "";
    /**
     * When non-empty, this load is started as soon as the in-flight save ends with SAVED,
     * CANCELLED or ERROR. loadFile clears it when it starts a load of that same name.
     */
    private String queuedLoadFilename = "";
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so progress updates only change the
     * text and progress of one notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads holding the foreground notification. download adds one for each download it
     * starts, and each result handler subtracts one and clamps the count at 0. Reaching 0 saves
     * the current map if changed and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Keys of downloads started here or reported DOWNLOADING; null whenever it becomes empty.
     * download returns early for a key found here, so a repeated request neither starts a second
     * download nor raises the count.
     */
    private Set<String> pendingDownloads;
    /**
     * hasUnsavedChanges compares this with lastActivityMillis. It is set only when a SAVED result
     * for savingFilename arrives, to the time that save started, so changes made while it ran
     * still count. Both start at 0, so a fresh service reports no changes.
     */
    private long lastSaveMillis;
    /**
     * Stamped by startSaver when a save begins, and copied into lastSaveMillis only when that save
     * reports SAVED.
     */
    private long savingStartMillis;
    /**
     * Stamped on each item status change and after each load. Example: a save starts at 900 and
     * succeeds, so lastSaveMillis is 900; a status change at 1000 then makes 1000 > 900, and
     * hasUnsavedChanges returns true.
     */
    private long lastActivityMillis;


    /**
     * Creates the notification channel, attaches the status listener to the current map, then
     * registers the four receivers. Each receiver is created only if its field is null. The save
     * and load guards are reset to empty, so no name counts as in flight.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; below that, the channel id given to the
        // builder has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, with no lights, vibration or badge and hidden on the lock screen, so
            // frequent progress updates stay quiet.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // cacheMap already holds a fresh map from its field initializer. It is replaced only when
        // it is null or the shared EMPTY instance, so the listener set below is never attached to
        // the shared map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Status changes on the map reach itemStatusListener, which stamps activity and
        // rebroadcasts them.
        cacheMap.statusListener = itemStatusListener;
        if (downloaderReceiver == null) {
            // FileDownloaderReceiver handles all five downloader result actions added here.
            IntentFilter downloaderFilter = new IntentFilter("com.jalnobex.boda.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.jalnobex.boda.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.jalnobex.boda.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.jalnobex.boda.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.jalnobex.boda.FileDownloader.broadcast.ERROR");
            // An IntentFilter with this category still matches intents that carry no category, as
            // well as intents that carry DEFAULT.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.jalnobex.boda.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.jalnobex.boda.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.jalnobex.boda.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Cleared so the first save of any name is allowed.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.jalnobex.boda.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.jalnobex.boda.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.jalnobex.boda.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.jalnobex.boda.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Cleared so the first load of any name is allowed.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            // Results of AudioCacheUpdater, which is started when a download belongs to a map
            // other than the current one.
            IntentFilter updaterFilter = new IntentFilter("com.jalnobex.boda.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.jalnobex.boda.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.jalnobex.boda.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.jalnobex.boda.AudioCache.action.START")) {
            // nothing to do; starting the service is enough
        }
        else if (action.equals("com.jalnobex.boda.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.jalnobex.boda.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If both are empty, save
            // does nothing, because startSaver rejects empty names.
            if ((filename == null || filename.length() == 0) &&
                    (currentFilename != null) && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.jalnobex.boda.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only when a status change or load happened after
            // the last successful save started; without it the save always runs.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                save(filename);
            }
        }
        else if (action.equals("com.jalnobex.boda.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.jalnobex.boda.extra.FILENAME");
            // Same fallback as for saving. loadFile then ignores an empty name or one that is
            // already loading.
            if ((filename == null || filename.length() == 0) && (currentFilename != null) && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        }
        else if (action.equals("com.jalnobex.boda.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.jalnobex.boda.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.jalnobex.boda.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.jalnobex.boda.extra.AUTOPLAY", false);
            // This PendingIntent travels with the download and is sent when the download finishes,
            // if AUTOPLAY was set.
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.jalnobex.boda.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals("com.jalnobex.boda.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.jalnobex.boda.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // Not sticky: after being killed the system does not recreate the service to redeliver a
        // null intent.
        return START_NOT_STICKY;
    }


    /**
     * Receivers are unregistered first, so results that arrive later are not handled. Then a save
     * of the current map starts if it changed, and the map's listeners are detached before
     * cacheMap is dropped.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the in-flight name here lets saveCurrentIfChanged below start a save even
            // if a save of the same name was still running.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSaver registers the map under currentFilename, so the saver can still reach it by
        // name after cacheMap is set to null below.
        saveCurrentIfChanged();
        if (cacheMap != null) {
            // The map may stay in the static registry, so listeners that point back at this
            // service are removed from it.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }


    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this same instance.
        return new ServiceBinder<>(this);
    }


    /**
     * Stores map under filename, or removes the entry when map is null. Null or empty names are
     * ignored, so the registry never holds an empty key.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (AudioCacheService.audioCacheMaps == null) {
            AudioCacheService.audioCacheMaps = new ConcurrentHashMap<>();
        }
        if (AudioCacheService.audioCacheMaps != null) {
            if (map != null) {
                AudioCacheService.audioCacheMaps.put(filename, map);
            } else {
                AudioCacheService.audioCacheMaps.remove(filename);
            }
        }
    }


    /**
     * Returns null for an empty or null name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && AudioCacheService.audioCacheMaps != null) {
            return AudioCacheService.audioCacheMaps.get(filename);
        }
        return null;
    }


    /**
     * Reads the flag that markNotFound writes to the AudioCacheService preferences. filename must
     * be non-null, because length() is called before any check.
     */
    static boolean hasNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                return sp.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }


    /**
     * Stores notfound_ followed by the name as true. apply writes to disk in the background, but
     * later reads in this process see the new value at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Saves under currentFilename; when that is empty, startSaver drops the request.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }


    /**
     * Example: lastActivityMillis 1500 against lastSaveMillis 1200 gives true; both at 0, as on a
     * fresh service, gives false.
     */
    private boolean hasUnsavedChanges() {
        return (lastActivityMillis > lastSaveMillis);
    }


    /**
     * Uses the audio_cache channel created in onCreate. The notification is ongoing and alerts
     * only once, so repeated notify calls for progress update it silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Switches service's target cache to the map associated with given name.
     */
    final void setCurrentFile(String current, boolean keep) {
        AudioCacheMap audioCacheMap = getCacheMap(current);
        // No map is registered under this name, so an empty one is made current, registered and
        // handed to the loader. When LOADED arrives for the current name, the loader receiver
        // calls back here with keep set, which merges the current map into whatever is registered
        // under the name by then.
        if (audioCacheMap == null) {
            audioCacheMap = new AudioCacheMap(deleteListener);
            cacheMap = audioCacheMap;
            cacheMap.statusListener = itemStatusListener;
            registerCacheMap(current, audioCacheMap);
            loadFile(current);
        } else {
            audioCacheMap.deleteListener = deleteListener;
            audioCacheMap.statusListener = itemStatusListener;
            // With keep, the items of the previous current map are merged into the registered map
            // before switching, so changes made to the previous map carry over.
            if (keep) {
                if (cacheMap != null && audioCacheMap != cacheMap) {
                    audioCacheMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = audioCacheMap;
        }
        // Downloads started after this point are tagged with the new name, which decides how their
        // results are routed.
        currentFilename = current;
    }


    /**
     * The named file stops being current; its map stays registered, so a save just started can
     * still find it.
     */
    final void closeCache(String filename) {
        // Only the current name clears it; closing any other name has no effect.
        if (filename != null && filename.equals(currentFilename)) {
            currentFilename = "";
        }
    }


    /**
     * Creates the set on first use; the result handlers set it back to null whenever it becomes
     * empty.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }


    /**
     * False for a null key and while no download is pending.
     */
    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }


    /**
     * Attempts to enqueue a download, then returns immediately.
     * @param fromUri string for the URI to download from
     * @return true if the enqueuing act was successful, false if not
     */
    public final boolean enqueueDownload(String fromUri) {
        // Also returns true when the URI is already pending or already cached with its file
        // present.
        return download(fromUri, false, false, null);
    }


    /**
     * Returns true when the key is already pending, when it is cached with its file on disk (after
     * broadcasting ALREADY_IN_CACHE), or when a download was started. Returns false for a null
     * map, a null or empty URI, or when ConnectivityChecker.isConnected() returns false.
     */
    public final boolean download(String fromUri, boolean forceOverwrite, boolean autoPlay, PendingIntent notifyIntent) {
        // Checked first, so a repeated request neither restarts the download nor raises
        // activeDownloads.
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // forceOverwrite only skips this check. A cached entry whose file is missing from disk
            // falls through and is downloaded again.
            if (!forceOverwrite && cacheMap.isCached(fromUri)) {
                String filePath = cacheMap.getFilePath(fromUri);
                if (new File(filePath).exists()) {
                    // Already cached and no overwrite asked for
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.jalnobex.boda.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.jalnobex.boda.extra.FROM_URI", fromUri);
                    intent.putExtra("com.jalnobex.boda.extra.TO_PATH", filePath);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (ConnectivityChecker.isConnected()) {
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Each started download adds one to the count that the result handlers subtract,
                // which keeps the service in the foreground until the last download ends.
                activeDownloads++;
                // Every download uses the same notification id, so all downloads share one
                // notification.
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
                File folderObject = new File(cacheMap.getDirectory());
                folderObject.mkdirs();
                // The item's path is set to a temporary path before the downloader starts, and
                // TO_PATH below is read back from the map after setPath.
                String tempPath = cacheMap.createTempPath(fromUri);
                cacheMap.setPath(fromUri, tempPath);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.jalnobex.boda.extra.FROM_URI", fromUri);
                intent.putExtra("com.jalnobex.boda.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.jalnobex.boda.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.jalnobex.boda.extra.AUTOPLAY", autoPlay);
                // The current map name goes with the download. Results whose name is no longer
                // current are passed to AudioCacheUpdater.
                intent.putExtra("com.jalnobex.boda.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.jalnobex.boda.extra.TIMESTAMP", System.currentTimeMillis());
                if (notifyIntent != null) {
                    intent.putExtra("com.jalnobex.boda.extra.AUTOPLAY_INTENT", notifyIntent);
                }
                // The overwrite flag sent to the downloader is false whatever forceOverwrite was.
                intent.putExtra("com.jalnobex.boda.extra.OVERWRITE", false);
                // text/html responses are listed as unacceptable to FileDownloader.
                ArrayList<String> badTypesList = new ArrayList<>();
                badTypesList.add("text/html");
                intent.putStringArrayListExtra("com.jalnobex.boda.extra.UNACCEPTABLE_MIME_TYPES", badTypesList);
                AudioCacheService.this.startService(intent);
                // Marks the key pending, so a repeated call returns early until its result clears
                // it.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }


    /**
     * Attempts to enqueue a deletion, then returns immediately.
     * @param fromUri string for the URI whose downloaded file should be deleted
     * @return true if the enqueueing act was successful, false if not
     */
    public final boolean deleteCachedFile(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // Returns true for any cached key, even when its path is empty or its file is already
        // gone. When the file is missing, the item is reset to unsaved and READY at once and no
        // DELETED broadcast is sent.
        if (cacheMap.isCached(fromUri)) {
            final String localPath = cacheMap.getFilePath(fromUri);
            if (localPath != null && localPath.length() > 0) {
                File file = new File(localPath);
                if (file.exists()) {
                    // DeleteFileTask deletes the file and reports the result. On success the item
                    // becomes unsaved and READY and DELETED is broadcast; otherwise an ERROR
                    // naming the path is broadcast.
                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                cacheMap.setSaved(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                                AudioCacheService.this.broadcastDeleted(fromUri, localPath);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, localPath));
                            }
                        }
                    }).execute(localPath);
                    // Returns before the deletion finishes, so true means only that the deletion
                    // was started.
                    return true;
                } else {
                    cacheMap.setSaved(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Falls back to CacheItem.empty() when no map is set, such as after onDestroy.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }


    public final boolean hasItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.containsItem(fromUri);
        }
        return false;
    }


    /**
     * Whether the given URI is cached locally.
     * @param fromUri URI of the resource
     * @return true if cached, false if otherwise or if no cache map is loaded
     */
    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }


    /**
     * Path to the cached file for the given URI.
     * Returns an empty string if no cache map is loaded.
     * @param fromUri URI of the resource
     * @return String path to local file
     */
    public final String getCachePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }


    /**
     * Sent both for downloads recorded in cacheMap and for those recorded by AudioCacheUpdater for
     * another map.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.jalnobex.boda.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalnobex.boda.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalnobex.boda.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }


    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.jalnobex.boda.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalnobex.boda.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalnobex.boda.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Carries an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.jalnobex.boda.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalnobex.boda.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }


    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.jalnobex.boda.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalnobex.boda.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.jalnobex.boda.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Broadcasts a load success message for the given cache map file.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.jalnobex.boda.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalnobex.boda.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Used for both cancelled saves and cancelled loads, so this intent alone does not tell a
     * receiver which one ended.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.jalnobex.boda.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalnobex.boda.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Saves the current map under filename, which may differ from currentFilename.
     */
    final void save(String filename) {
        startSaver(filename, cacheMap);
    }


    /**
     * The saver receives only the name. Registering the map first makes it reachable under that
     * name through getCacheMap.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // Returns while a save under the same name is in flight. AudioCacheSaverReceiver clears
        // savingFilename when SAVED, CANCELLED or ERROR arrives for that name.
        if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFilename)) {
            // Save currently in progress or impossible
            return;
        }
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        registerCacheMap(filename, map);
        intent.putExtra("com.jalnobex.boda.extra.FILENAME", filename);
        savingFilename = filename;
        // Recorded before the saver starts, so any status change during the save is later than
        // this and keeps hasUnsavedChanges true after the save succeeds.
        savingStartMillis = System.currentTimeMillis();
        // ContextCompat calls startForegroundService from Android O and startService on earlier
        // versions.
        ContextCompat.startForegroundService(this, intent);
    }


    /**
     * Starts AudioCacheLoader unless the name is null, empty or already loading. Results come back
     * to AudioCacheLoaderReceiver.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
            // Load in progress or impossible
            return;
        }
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.jalnobex.boda.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        // A load queued for this name has now started, so the queue entry is cleared.
        if (filename.equals(queuedLoadFilename)) {
            queuedLoadFilename = "";
        }
    }


    public final void setItemStatus(final String fromUri, final CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }


    public final void setItemSaved(String fromUri, boolean saved) {
        if (cacheMap != null) {
            cacheMap.setSaved(fromUri, saved);
        }
    }


    public final void setItemProgress(final String fromUri, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }


    /**
     * Given to every map this service creates or adopts. It turns a map's delete result into
     * DELETED, or into an ERROR naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * The map that item queries and changes act on. It is declared after deleteListener, so the
     * listener is already set when this initializer runs. onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Each status change stamps lastActivityMillis, so hasUnsavedChanges stays true until a save
     * started after it succeeds. It then broadcasts STATUS_CHANGE with the enum name, and forwards
     * the change to statusListener if one is set.
     */
    private CacheCallback.StatusListener itemStatusListener = new CacheCallback.StatusListener() {
        @Override
        public void onStatusChanged(final String forUri, final CacheItem.CacheItemStatus status) {
            lastActivityMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.jalnobex.boda.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.jalnobex.boda.extra.STATUS", status.name());
            intent.putExtra("com.jalnobex.boda.extra.FILE", forUri);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(forUri, status);
            }
        }
    };

    /**
     * Applies downloader results to cacheMap when the download's map name is current or when
     * cacheMap already holds the URI. The action checks are separate ifs, but an intent has one
     * action, so only one block runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.jalnobex.boda.extra.AUDIO_CACHE_FILENAME");
            // A null or different name is not current. Example: a download tagged with one map
            // name that arrives after another file became current is applied only if cacheMap
            // contains its URI.
            boolean isCurrent = (cacheFilename != null) && cacheFilename.equals(currentFilename);
            if ("com.jalnobex.boda.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalnobex.boda.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.jalnobex.boda.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                        // Re-adding a key that is already pending changes nothing, because a set
                        // holds each key once.
                        addPendingDownload(fromUri);
                        Intent cacheIntent = new Intent();
                        cacheIntent.setAction("com.jalnobex.boda.AudioCache.broadcast.DOWNLOADING");
                        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cacheIntent.putExtra("com.jalnobex.boda.extra.FROM_URI", fromUri);
                        cacheIntent.putExtra("com.jalnobex.boda.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(cacheIntent);
                    }
                }
            }
            if ("com.jalnobex.boda.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalnobex.boda.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.jalnobex.boda.extra.TO_PATH");
                        cacheMap.setSaved(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        // The PendingIntent is sent only when AUTOPLAY is true; if it was
                        // cancelled, the exception is swallowed and handling goes on.
                        boolean shouldAutoPlay = intent.getBooleanExtra("com.jalnobex.boda.extra.AUTOPLAY", false);
                        if (shouldAutoPlay) {
                            PendingIntent notifyIntent = intent.getParcelableExtra("com.jalnobex.boda.extra.AUTOPLAY_INTENT");
                            if (notifyIntent != null) {
                                try {
                                    notifyIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // no-op
                                }
                            }
                        }
                        // Read before the key is removed below, because after removal
                        // isPendingDownload would return false.
                        boolean shouldUpdateActive = isCurrent || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (shouldUpdateActive) {
                            activeDownloads--;
                            // Clamped at 0 so extra results cannot make the count negative. At 0
                            // the current map is saved if changed and the foreground notification
                            // is removed.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the block above did. For a download tagged with another
                    // map, AudioCacheUpdater is started with SET_DOWNLOADED for that map name, and
                    // its result comes back to AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        // Download belongs to another cache map: let the updater record it
                        String toPath = intent.getStringExtra("com.jalnobex.boda.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent i = new Intent("com.jalnobex.boda.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras are copied first; the name, key and path
                                // are then set explicitly under the updater's extra names.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.jalnobex.boda.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            i.putExtra("com.jalnobex.boda.extra.KEY", fromUri);
                            i.putExtra("com.jalnobex.boda.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            // Only updates the notification; the item's status is not changed.
            if ("com.jalnobex.boda.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalnobex.boda.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.containsItem(fromUri)) {
                        long total = intent.getLongExtra("com.jalnobex.boda.extra.TOTAL_BYTES", 0);
                        long completed = intent.getLongExtra("com.jalnobex.boda.extra.PROGRESS_BYTES", 0);
                        // The notification text is the last path segment, so /data/files/song.mp3
                        // gives song.mp3. A backslash is looked for only when there is no slash,
                        // and a path with neither is shown whole.
                        String filename = "";
                        String path = intent.getStringExtra("com.jalnobex.boda.extra.TO_PATH");
                        if (path != null) {
                            filename = path;
                            int i = filename.lastIndexOf('/');
                            if (i < 0) {
                                i = filename.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                filename = filename.substring(i + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) completed, false)
                                .build();
                        // Uses the foreground notification id, so this replaces the notification
                        // posted by startForeground.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Marks the item CANCELLED and releases its share of the download count as DOWNLOADED
            // does, without sending a broadcast of its own.
            if ("com.jalnobex.boda.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalnobex.boda.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.containsItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                        boolean shouldUpdateActive = (isCurrent || isPendingDownload(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (shouldUpdateActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

            }
            // Broadcasts the downloader's message when it has one, or a bare ERROR otherwise, then
            // releases the download count as above.
            if ("com.jalnobex.boda.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalnobex.boda.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.containsItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.jalnobex.boda.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        boolean shouldUpdateActive = (isCurrent || isPendingDownload(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (shouldUpdateActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Acts only on results for the name in savingFilename, so a late result from an older save is
     * ignored. Each matching result clears the guard and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalnobex.boda.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.jalnobex.boda.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Success is the only place lastSaveMillis changes; CANCELLED and ERROR leave
                    // hasUnsavedChanges as it was.
                    lastSaveMillis = savingStartMillis;
                    Intent cacheIntent = new Intent();
                    cacheIntent.setAction("com.jalnobex.boda.AudioCache.broadcast.SAVED");
                    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheIntent.putExtra("com.jalnobex.boda.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(cacheIntent);
                    savingFilename = "";
                    // Started only after the guard is cleared, so the load does not overlap the
                    // save that just ended.
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadFile(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
            else if ("com.jalnobex.boda.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.jalnobex.boda.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadFile(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
            else if ("com.jalnobex.boda.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.jalnobex.boda.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadFile(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in three cases: merge-and-delete loads, loads of the current name,
     * and loads of another name that is still tracked in loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalnobex.boda.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.jalnobex.boda.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.jalnobex.boda.extra.MERGE_AND_DELETE", false);
                    // Merge-and-delete: the map found in the registry under filename absorbs the
                    // current map and becomes cacheMap under currentFilename. Its source file is
                    // then deleted, the name is marked not found, and its registry entry is
                    // dropped.
                    if (mergeAndDelete) {
                        boolean loaded = false;
                        // Skipped when the name is the current file, so the current map is never
                        // merged into itself and its own file is not deleted.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = deleteListener;
                                    map.statusListener = itemStatusListener;
                                    if (map != cacheMap && cacheMap != null) {
                                        map.mergeFrom(cacheMap);
                                    }
                                    cacheMap = map;
                                    // Re-registers under currentFilename, so the merged map
                                    // replaces the old current map for that name; an empty current
                                    // name registers nothing.
                                    registerCacheMap(currentFilename, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // no-op
                                        }
                                    }).execute(filePath);
                                }
                                // Marked even when the file was already gone, so hasNotFound
                                // reports true for this name afterwards.
                                markNotFound(AudioCacheService.this, filename);
                                if (audioCacheMaps != null) {
                                    audioCacheMaps.remove(filename);
                                }
                                loaded = true;
                            }
                        }
                        if (loaded) {
                            // Counts as activity, so the merged map is saved by the next
                            // save-if-changed.
                            lastActivityMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // keep is set, so the map held until now is merged into the one registered
                        // under the name, which then becomes cacheMap.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedLoadFilename)) {
                            queuedLoadFilename = "";
                        }
                        lastActivityMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // The current name is accepted without checking loadingFilename.
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // The loader registered the map under its name; the current map stays.
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.jalnobex.boda.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.jalnobex.boda.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.jalnobex.boda.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.jalnobex.boda.extra.FILENAME");
                // A missing file during a merge only marks the name not found; no error is
                // broadcast and loadingFilename is left alone.
                boolean mergeAndDelete = (filename != null
                        && intent.getBooleanExtra("com.jalnobex.boda.extra.MERGE_AND_DELETE", false));
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.jalnobex.boda.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.jalnobex.boda.extra.FILENAME");
                boolean mergeAndDelete = (filename != null
                        && intent.getBooleanExtra("com.jalnobex.boda.extra.MERGE_AND_DELETE", false));
                // Errors from merge-and-delete loads are dropped without a broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results of updates that record downloads for a map that was not current. Results are
     * keyed by KEY, and only keys still pending release the download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalnobex.boda.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalnobex.boda.extra.KEY");
                boolean isValid = ((fromUri != null) && (fromUri.length() > 0));
                if (!isValid) {
                    return;
                }
                String path = intent.getStringExtra("com.jalnobex.boda.extra.PATH");
                boolean shouldAutoPlay = intent.getBooleanExtra("com.jalnobex.boda.extra.AUTOPLAY", false);
                if (shouldAutoPlay) {
                    PendingIntent notifyIntent = intent.getParcelableExtra("com.jalnobex.boda.extra.AUTOPLAY_INTENT");
                    if (notifyIntent != null) {
                        try {
                            notifyIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // no-op
                        }
                    }
                }
                // A pending key releases its count and may end the foreground state; any other key
                // only gets a DOWNLOADED broadcast.
                if (isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(fromUri, path);
                }
            }
            else if ("com.jalnobex.boda.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalnobex.boda.extra.KEY");
                boolean isValid = ((fromUri != null) && (fromUri.length() > 0));
                // Cancelled and failed updates only release a pending key; nothing is broadcast.
                if (isValid && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.jalnobex.boda.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalnobex.boda.extra.KEY");
                boolean isValid = ((fromUri != null) && (fromUri.length() > 0));
                if (isValid && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
