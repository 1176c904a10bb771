package com.jalnobex.boda;

/**
 * Receives a stream's track info; null when there is none.
 */
interface ShoutcastTrackInfoListener {
    void onShoutcastTrackInfo(ShoutcastTrackInfo info);
}
