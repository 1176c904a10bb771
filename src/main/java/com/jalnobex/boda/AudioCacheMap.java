package com.jalnobex.boda;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track address. The map is read on the main thread
 * and written by service worker threads, so every access to the entries holds this map's lock,
 * and readers get copies of the entries. The listeners are called outside the lock.
 */
public class AudioCacheMap {
    /**
     * A shared placeholder that stands for "no map". AudioCacheService replaces it with a map of
     * its own, so nothing should be stored in it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile CacheCallback.StatusListener statusListener;
    /**
     * The owner's answer to a deletion of one of this map's files. It travels with the map, so
     * whichever service holds the map can be told; AudioCacheService attaches its own and
     * detaches it when it is destroyed.
     */
    public volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Adds a copy of each entry of other whose address this map lacks. Entries already here win,
     * whatever their state in other.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // The other map is copied under its own lock first, so the two locks are never held
        // together.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * True when the entry has a file path and is either saved to storage or DOWNLOADED. Whether
     * the file is still on disk is left to the caller.
     */
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.path.length() > 0
                && (item.externalStorage || item.status == CacheItem.CacheItemStatus.DOWNLOADED);
    }

    /**
     * For an address held here, its entry's path (empty while it has none). Any other key is
     * taken as a CacheItem.fileName, and the path of that name inside getDirectory is returned.
     */
    public String getFilePath(String key) {
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item != null) {
                return item.path;
            }
        }
        if (key == null || key.length() == 0) {
            return "";
        }
        return new File(getDirectory(), key).getPath();
    }

    /**
     * Creates the entry when it is missing. The status listener hears only real changes, for
     * example NONE to QUEUED, never QUEUED to QUEUED.
     */
    public void setStatus(String fromUri, CacheItem.CacheItemStatus status) {
        if (fromUri == null || status == null) {
            return;
        }
        CacheItem.CacheItemStatus oldStatus;
        synchronized (this) {
            CacheItem item = obtainItem(fromUri);
            oldStatus = item.status;
            item.status = status;
        }
        CacheCallback.StatusListener listener = statusListener;
        if (oldStatus != status && listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    /**
     * NONE for an address with no entry.
     */
    public synchronized CacheItem.CacheItemStatus getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    /**
     * The folder on external storage that holds the downloaded audio. It may not exist yet; the
     * downloader creates it.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * The same path for the same address every time, so a new download replaces the old file.
     * The name is the first 8 hex digits of the address's SHA-1, then the last segment of its
     * path with only letters, digits, '.', '-' and '_' kept: "http://h/a/ep%201.mp3?x=1" gives
     * "<hash>_ep_201.mp3". The file is not created.
     */
    public String createTempPath(String fromUri) {
        String uri = fromUri != null ? fromUri : "";
        String segment = uri;
        int end = segment.length();
        int query = segment.indexOf('?');
        int fragment = segment.indexOf('#');
        if (query >= 0) {
            end = query;
        }
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        segment = segment.substring(0, end);
        segment = segment.substring(segment.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (segment.length() > 64) {
            segment = segment.substring(segment.length() - 64);
        }
        if (segment.length() == 0) {
            segment = "audio";
        }
        StringBuilder name = new StringBuilder();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < 4; i++) {
                name.append(String.format("%02x", digest[i] & 0xff));
            }
        } catch (NoSuchAlgorithmException e) {
            name.append(String.format("%08x", uri.hashCode()));
        }
        name.append('_').append(segment);
        return new File(getDirectory(), name.toString()).getPath();
    }

    /**
     * Creates the entry when it is missing. The file name is the last segment of the path.
     */
    public synchronized void setPath(String fromUri, String path) {
        if (fromUri == null) {
            return;
        }
        CacheItem item = obtainItem(fromUri);
        item.path = path != null ? path : "";
        item.fileName = item.path.length() > 0 ? new File(item.path).getName() : "";
    }

    /**
     * Sets the "saved to storage" flag, CacheItem.externalStorage. Creates the entry when it is
     * missing.
     */
    public synchronized void setSaved(String fromUri, boolean saved) {
        if (fromUri == null) {
            return;
        }
        obtainItem(fromUri).externalStorage = saved;
    }

    /**
     * A copy of the entry, or CacheItem.empty() when there is none; never null.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized boolean containsItem(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    /**
     * Stores the play position in milliseconds; 0 clears it. Clearing never creates an entry.
     */
    public synchronized void setProgress(String fromUri, int progress) {
        if (fromUri == null || (progress == 0 && !items.containsKey(fromUri))) {
            return;
        }
        obtainItem(fromUri).progress = progress;
    }

    private CacheItem obtainItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Reads a file written by writeTo. A missing file throws FileNotFoundException; a body that
     * is not such a file throws IOException. The new map has no listeners.
     */
    static AudioCacheMap readFrom(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray array = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8))
                    .getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.status = CacheItem.CacheItemStatus.valueOf(o.getString("status"));
                item.externalStorage = o.optBoolean("saved");
                item.path = o.optString("path");
                item.fileName = item.path.length() > 0 ? new File(item.path).getName() : "";
                item.progress = o.optInt("progress");
                map.items.put(o.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Writes the map as UTF-8 JSON, {"items":[{"uri", "path", "status", "saved", "progress"}]},
     * straight to the file. A download still in flight is written as QUEUED, so after a restart
     * the sync task starts it again.
     */
    void writeTo(File file) throws IOException {
        List<String> keys = new ArrayList<>();
        List<CacheItem> copies = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                keys.add(entry.getKey());
                copies.add(new CacheItem(entry.getValue()));
            }
        }
        byte[] body;
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < keys.size(); i++) {
                CacheItem item = copies.get(i);
                CacheItem.CacheItemStatus status = item.status == CacheItem.CacheItemStatus.DOWNLOADING
                        ? CacheItem.CacheItemStatus.QUEUED : item.status;
                array.put(new JSONObject().put("uri", keys.get(i)).put("path", item.path)
                        .put("status", status.name()).put("saved", item.externalStorage)
                        .put("progress", item.progress));
            }
            body = new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(body);
        }
    }
}
