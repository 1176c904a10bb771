package com.jalnobex.boda;

/**
 * The tags a track-info fetch found; any of them may be null or empty.
 */
class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
}
