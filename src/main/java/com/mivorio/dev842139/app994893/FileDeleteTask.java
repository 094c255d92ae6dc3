package com.mivorio.dev842139.app994893;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether they are all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Told on the main thread when the delete is over. */
    public interface DeleteCallback {
        void onComplete(boolean ok);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /** True when every given path names no file any more (a file already gone counts as deleted). */
    @Override
    protected Boolean doInBackground(String... paths) {
        if ((paths == null) || (paths.length == 0)) {
            return Boolean.FALSE;
        }
        boolean ok = true;
        for (String path : paths) {
            if ((path == null) || (path.length() == 0)) {
                ok = false;
                continue;
            }
            File file = new File(path);
            if (!file.delete() && file.exists()) {
                ok = false;
            }
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (callback != null) {
            callback.onComplete((ok != null) && ok);
        }
    }

    @Override
    protected void onCancelled(Boolean ok) {
        if (callback != null) {
            callback.onComplete(false);
        }
    }
}
