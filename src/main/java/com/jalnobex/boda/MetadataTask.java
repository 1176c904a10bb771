package com.jalnobex.boda;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info tasks, so the screen can keep any of them in one field and cancel it.
 * The work for the first parameter runs in the background; any exception there counts as a
 * failure. The result is reported on the main thread, and a cancelled task reports nothing.
 * By default the task reads the title, album, artist and year tags through a
 * MediaMetadataRetriever pointed at the source by setDataSource, and hands them to its
 * TagListener; a task that fetches something else overrides load, onLoaded and onFailed.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, Boolean> {
    interface TagListener {
        void onTagsLoaded(String title, String album, String artist, String year);
        void onTagsError();
    }

    private final TagListener tagListener;
    private String title;
    private String album;
    private String artist;
    private String year;

    MetadataTask(TagListener tagListener) {
        this.tagListener = tagListener;
    }

    /**
     * Points the retriever at the source. Only tasks that keep the default load override this.
     */
    void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Reads the four tags; a missing tag stays null. The retriever is released either way.
     */
    void load(P source) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, source);
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } finally {
            retriever.release();
        }
    }

    void onLoaded() {
        tagListener.onTagsLoaded(title, album, artist, year);
    }

    void onFailed() {
        tagListener.onTagsError();
    }

    /**
     * Only the first parameter is used; none at all, or a null one, is a failure.
     */
    @Override
    protected final Boolean doInBackground(P... params) {
        if (params == null || params.length == 0 || params[0] == null) {
            return false;
        }
        try {
            load(params[0]);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected final void onPostExecute(Boolean loaded) {
        if (isCancelled()) {
            return;
        }
        if (loaded) {
            onLoaded();
        } else {
            onFailed();
        }
    }
}
