package com.jalnobex.boda;

/**
 * The status line of a stream server's /7.html page: current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate and song title, separated by commas.
 */
class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * The one shared instance standing for no metadata; callers compare it by identity.
     */
    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses the page body, or returns null when it is malformed. HTML tags around or inside the
     * line are dropped first. The six numbers must be whole numbers (spaces around them are
     * allowed); everything after the sixth comma is the song title, commas included, trimmed and
     * with the HTML entities for ampersand, angle brackets and quotes decoded. A body with no
     * title field at all is malformed; an empty title is not.
     */
    static ShoutcastMetadata parse(String body) {
        if (body == null) {
            return null;
        }
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6].trim().replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
        return metadata;
    }
}
