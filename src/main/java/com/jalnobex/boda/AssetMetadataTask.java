package com.jalnobex.boda;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset from its file descriptor, which this task closes once the
 * retriever has it.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    AssetMetadataTask(TagListener tagListener) {
        super(tagListener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws IOException {
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            fd.close();
        }
    }
}
