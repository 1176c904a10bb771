package com.jalnobex.boda;

/**
 * Holds the listener of a track-info fetch: the info, or the failing page's HTML and response
 * code.
 */
interface TrackInfoFetcher {
    interface Listener {
        void onTrackInfo(TrackInfo trackInfo);
        void onError(String html, int responseCode);
    }
}
