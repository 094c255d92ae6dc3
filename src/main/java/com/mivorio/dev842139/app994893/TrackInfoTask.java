package com.mivorio.dev842139.app994893;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's metadata in the background and hand it to a listener on
 * the main thread. A subclass returns null from doInBackground when the fetch failed, after
 * setting url and errorCode; a Downloader.Listener then gets onError and StreamMetadata.empty(),
 * as an OnCompleteListener gets empty(). A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

    /** Receives the result; a failed fetch gives StreamMetadata.empty(). */
    public interface OnCompleteListener {
        void onComplete(String url, StreamMetadata metadata);
    }

    /** The page or file could not be read (I/O or HTTP error, bad url, unreadable media). */
    static final int ERROR_READ = -1;
    /** The page was read but is not what was expected, so it cannot be parsed. */
    static final int ERROR_PARSE = -3;

    private final OnCompleteListener completeListener;
    private final Downloader.Listener downloadListener;

    /** The url the task works on, reported with the result; set in doInBackground. */
    String url;
    /** Why the fetch failed; passed to Downloader.Listener.onError. */
    int errorCode = ERROR_READ;

    protected TrackInfoTask(OnCompleteListener listener) {
        this.completeListener = listener;
        this.downloadListener = null;
    }

    /**
     * Exactly one of the two listeners is non-null.
     */
    protected TrackInfoTask(Downloader.Listener listener) {
        this.completeListener = null;
        this.downloadListener = listener;
    }

    /** Records why the fetch failed and returns null, the failure result of doInBackground. */
    StreamMetadata fail(int code) {
        errorCode = code;
        return null;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // Returning empty() also counts as a failure: it is compared by identity and triggers
        // onError with errorCode.
        boolean failed = (metadata == null) || (metadata == StreamMetadata.empty());
        if (downloadListener != null) {
            // onError comes before onDownloadComplete.
            if (failed)
                downloadListener.onError(url, errorCode);
            downloadListener.onDownloadComplete(failed ? StreamMetadata.empty() : metadata);
        } else if (completeListener != null) {
            completeListener.onComplete(url, failed ? StreamMetadata.empty() : metadata);
        }
    }
}
