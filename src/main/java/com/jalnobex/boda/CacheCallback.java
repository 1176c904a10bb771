package com.jalnobex.boda;

/**
 * The type AudioCacheService answers to as the owner of the cache. It holds the listener that an
 * AudioCacheMap calls when an entry's status changes.
 */
public interface CacheCallback {

    /**
     * Called on the thread that changed the status, only when the new status differs from the
     * old one.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheItemStatus status);
    }
}
