package com.jalnobex.boda;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time on the IntentService worker.
 * The body goes to TO_PATH + ".part" and is renamed to TO_PATH only when complete, so a file at
 * TO_PATH is always a whole download. A request answers DOWNLOADING, then PROGRESS, then
 * DOWNLOADED, or CANCELLED, or ERROR with ERROR_MESSAGE; every answer echoes FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class FileDownloader extends IntentService {
    /**
     * PROGRESS is sent at most this often, and once more when the body is complete.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;
    private LocalBroadcastManager broadcaster;
    /**
     * The time of the latest CANCEL for each address. Written on the main thread and read by the
     * worker between two reads of a running download.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Download requests handed to the worker queue and not yet taken by it. Guarded by itself: a
     * request is either still here, and CANCEL answers it, or taken, and the worker answers it.
     */
    private final List<Intent> queuedIntents = new ArrayList<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is handled here on the main thread, so it does not wait behind queued downloads. It
     * stops every download of FROM_URI requested at or before its TIMESTAMP (the time it arrives
     * when it has none): queued ones answer CANCELLED at once and are skipped by the worker, the
     * running one stops at its next read and answers CANCELLED. The intent still goes to super
     * and reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.jalnobex.boda.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                String fromUri = intent.getStringExtra("com.jalnobex.boda.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.jalnobex.boda.extra.TIMESTAMP", System.currentTimeMillis());
                if (fromUri != null) {
                    synchronized (queuedIntents) {
                        Long previous = cancelTimes.get(fromUri);
                        if (previous == null || previous < timestamp) {
                            cancelTimes.put(fromUri, timestamp);
                        }
                        Iterator<Intent> iterator = queuedIntents.iterator();
                        while (iterator.hasNext()) {
                            Intent queued = iterator.next();
                            if (fromUri.equals(queued.getStringExtra("com.jalnobex.boda.extra.FROM_URI"))
                                    && queued.getLongExtra("com.jalnobex.boda.extra.TIMESTAMP", 0) <= timestamp) {
                                iterator.remove();
                                broadcaster.sendBroadcast(answer("com.jalnobex.boda.FileDownloader.broadcast.CANCELLED", queued));
                            }
                        }
                    }
                }
            } else {
                synchronized (queuedIntents) {
                    queuedIntents.add(intent);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.jalnobex.boda.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        synchronized (queuedIntents) {
            // A request no longer queued was already answered CANCELLED.
            if (!queuedIntents.remove(intent)) {
                return;
            }
        }
        download(intent);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && timestamp <= cancelTime;
    }

    /**
     * Without OVERWRITE, a file already at TO_PATH is kept and answered DOWNLOADED without a
     * fetch. The connection follows redirects itself. A status other than 2xx, or a Content-Type
     * listed in UNACCEPTABLE_MIME_TYPES, answers ERROR and keeps no file.
     */
    private void download(Intent request) {
        String fromUri = request.getStringExtra("com.jalnobex.boda.extra.FROM_URI");
        String toPath = request.getStringExtra("com.jalnobex.boda.extra.TO_PATH");
        long timestamp = request.getLongExtra("com.jalnobex.boda.extra.TIMESTAMP", 0);
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(request, fromUri, "no address or path");
            return;
        }
        File target = new File(toPath);
        if (!request.getBooleanExtra("com.jalnobex.boda.extra.OVERWRITE", false) && target.exists()) {
            broadcaster.sendBroadcast(answer("com.jalnobex.boda.FileDownloader.broadcast.DOWNLOADED", request));
            return;
        }
        broadcaster.sendBroadcast(answer("com.jalnobex.boda.FileDownloader.broadcast.DOWNLOADING", request));
        File partial = new File(toPath + ".part");
        HttpURLConnection connection = null;
        boolean complete = false;
        try {
            URLConnection urlConnection = new URL(fromUri).openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                broadcastError(request, fromUri, "not an http address");
                return;
            }
            connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.jalnobex.boda.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                broadcastError(request, fromUri, "HTTP " + code);
                return;
            }
            String contentType = connection.getContentType();
            if (isUnacceptable(contentType, request.getStringArrayListExtra("com.jalnobex.boda.extra.UNACCEPTABLE_MIME_TYPES"))) {
                broadcastError(request, fromUri, contentType);
                return;
            }
            File folder = target.getAbsoluteFile().getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            long total = Math.max(0, connection.getContentLength());
            long done = 0;
            long lastProgressMillis = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                for (int n; !isCancelled(fromUri, timestamp) && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long nowMillis = System.nanoTime() / 1000000L;
                    if (lastProgressMillis < 0 || nowMillis - lastProgressMillis >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressMillis = nowMillis;
                        broadcastProgress(request, total, done);
                    }
                }
            }
            if (isCancelled(fromUri, timestamp)) {
                broadcaster.sendBroadcast(answer("com.jalnobex.boda.FileDownloader.broadcast.CANCELLED", request));
                return;
            }
            broadcastProgress(request, Math.max(total, done), done);
            if (!partial.renameTo(target)) {
                broadcastError(request, fromUri, "unable to write " + toPath);
                return;
            }
            complete = true;
            broadcaster.sendBroadcast(answer("com.jalnobex.boda.FileDownloader.broadcast.DOWNLOADED", request));
        } catch (IOException e) {
            if (isCancelled(fromUri, timestamp)) {
                broadcaster.sendBroadcast(answer("com.jalnobex.boda.FileDownloader.broadcast.CANCELLED", request));
            } else {
                broadcastError(request, fromUri, e.toString());
            }
        } finally {
            if (!complete) {
                partial.delete();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Compares the media type without its parameters and without case: "text/html; charset=utf-8"
     * matches "text/html".
     */
    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptableTypes) {
        if (contentType == null || unacceptableTypes == null) {
            return false;
        }
        String mediaType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        for (String unacceptable : unacceptableTypes) {
            String type = unacceptable != null ? unacceptable.trim().toLowerCase(Locale.ROOT) : "";
            if (mediaType.equals(type)) {
                return true;
            }
        }
        return false;
    }

    private Intent answer(String action, Intent request) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.jalnobex.boda.extra.FROM_URI", request.getStringExtra("com.jalnobex.boda.extra.FROM_URI"));
        broadcastIntent.putExtra("com.jalnobex.boda.extra.TO_PATH", request.getStringExtra("com.jalnobex.boda.extra.TO_PATH"));
        broadcastIntent.putExtra("com.jalnobex.boda.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.jalnobex.boda.extra.AUDIO_CACHE_FILENAME"));
        broadcastIntent.putExtra("com.jalnobex.boda.extra.AUTOPLAY", request.getBooleanExtra("com.jalnobex.boda.extra.AUTOPLAY", false));
        PendingIntent autoPlayIntent = request.getParcelableExtra("com.jalnobex.boda.extra.AUTOPLAY_INTENT");
        if (autoPlayIntent != null) {
            broadcastIntent.putExtra("com.jalnobex.boda.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        return broadcastIntent;
    }

    private void broadcastProgress(Intent request, long totalBytes, long progressBytes) {
        Intent broadcastIntent = answer("com.jalnobex.boda.FileDownloader.broadcast.PROGRESS", request);
        broadcastIntent.putExtra("com.jalnobex.boda.extra.TOTAL_BYTES", totalBytes);
        broadcastIntent.putExtra("com.jalnobex.boda.extra.PROGRESS_BYTES", progressBytes);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The reason is appended to the download_error message, for example "HTTP 404" or the
     * refused "text/html".
     */
    private void broadcastError(Intent request, String fromUri, String reason) {
        Intent broadcastIntent = answer("com.jalnobex.boda.FileDownloader.broadcast.ERROR", request);
        broadcastIntent.putExtra("com.jalnobex.boda.extra.ERROR_MESSAGE", getString(R.string.download_error, fromUri, reason));
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
