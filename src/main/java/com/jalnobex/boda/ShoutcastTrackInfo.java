package com.jalnobex.boda;

/**
 * The artist, album and year a stream reports for its current track.
 */
class ShoutcastTrackInfo {
    String artist;
    String album;
    String year;
}
