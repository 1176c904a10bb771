package com.jalnobex.boda;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a web file from its address, sending no extra headers.
 */
class UrlMetadataTask extends MetadataTask<String> {
    UrlMetadataTask(TagListener tagListener) {
        super(tagListener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
