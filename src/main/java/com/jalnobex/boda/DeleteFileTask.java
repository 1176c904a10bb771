package com.jalnobex.boda;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file, given as the first path, off the main thread. The callback hears on the main
 * thread whether the file was deleted; a missing path or file gives false.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    public interface DeleteCallback {
        void onResult(boolean result);
    }

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        if (params == null || params.length == 0 || params[0] == null || params[0].length() == 0) {
            return false;
        }
        return new File(params[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onResult(result != null && result);
        }
    }
}
