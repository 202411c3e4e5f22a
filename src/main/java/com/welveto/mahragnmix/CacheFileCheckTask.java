package com.welveto.mahragnmix;

import android.os.AsyncTask;

import java.io.File;

/**
 * Checks in the background that the file of a cached item is there, and hands the answer to the
 * callback on the main thread
 */
public class CacheFileCheckTask extends AsyncTask<String, Void, Boolean> {
    private final FileCheckCallback callback;

    public CacheFileCheckTask(FileCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).isFile();
    }

    @Override
    protected void onPostExecute(Boolean exists) {
        callback.onFileChecked(exists);
    }
}
