package com.jalnobex.boda;

/**
 * One entry of an AudioCacheMap, keyed there by the track's address. The map hands out copies, so
 * a reader on another thread sees one consistent state and changes go through the map.
 */
public class CacheItem {
    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheItemStatus status = CacheItemStatus.NONE;
    /**
     * The "saved to storage" flag: true while the downloaded file is kept in the cache folder on
     * external storage. AudioCacheMap.setSaved sets it.
     */
    public boolean externalStorage;
    /**
     * The local file's name inside AudioCacheMap.getDirectory, the last segment of path. Empty
     * while no path is set.
     */
    public String fileName = "";
    /**
     * Full path of the downloaded file; empty while none is set.
     */
    String path = "";
    /**
     * The stored play position in milliseconds; 0 means none.
     */
    int progress;

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        status = other.status;
        externalStorage = other.externalStorage;
        fileName = other.fileName;
        path = other.path;
        progress = other.progress;
    }

    /**
     * A new item with no file, status NONE; callers may read its fields instead of checking for
     * null.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
