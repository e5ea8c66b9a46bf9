/*
 * Runs File.delete on the AsyncTask worker thread for the first path passed to execute, then hands
 * the boolean outcome to an optional callback on the main thread.
 */
package com.mivorio.dev230101.app214369;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Without a callback the task deletes and reports to no one.
        if (callback != null) {
            callback.onDeleted(result);
        }
    }
}
