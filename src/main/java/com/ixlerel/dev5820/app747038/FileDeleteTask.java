/*
 * Tries every path in turn and combines the outcomes with a non-short-circuiting AND, so one
 * failed deletion never stops the remaining paths from being attempted. The single combined result
 * goes to the optional callback.
 */
package com.ixlerel.dev5820.app747038;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and reports on the main thread whether
 * all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Starts true, so a call with no paths reports success.
        boolean success = true;
        for (String path : paths) {
            final File file = new File(path);
            // A file that is already gone counts as deleted.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // A null callback is allowed: the files are still deleted and the result is dropped.
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
