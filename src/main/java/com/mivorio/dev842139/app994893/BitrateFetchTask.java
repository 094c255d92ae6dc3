package com.mivorio.dev842139.app994893;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the bitrate and title tag of a file on the web with MediaMetadataRetriever, or, for a
 * DetailsListener, its artist, album, year and genre as TrackDetails. Fails with -1 when the file
 * cannot be read.
 */
public class BitrateFetchTask extends TrackInfoTask<String> {

    private final DetailsListener detailsListener;
    /** Set in doInBackground; null when the file could not be read or has none of the tags. */
    private TrackDetails details;

    public BitrateFetchTask(TrackInfoTask.OnCompleteListener listener) {
        super(listener);
        this.detailsListener = null;
    }

    public BitrateFetchTask(Downloader.Listener listener) {
        super(listener);
        this.detailsListener = null;
    }

    public BitrateFetchTask(DetailsListener listener) {
        super((TrackInfoTask.OnCompleteListener) null);
        this.detailsListener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        url = ((params != null) && (params.length > 0)) ? params[0] : null;
        if ((url == null) || (url.length() == 0))
            return fail(ERROR_READ);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            details = MetadataFetchTask.readDetails(retriever);
            StreamMetadata metadata = new StreamMetadata(
                    MetadataFetchTask.tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE));
            metadata.bitrate = MetadataFetchTask.kbits(
                    MetadataFetchTask.tag(retriever, MediaMetadataRetriever.METADATA_KEY_BITRATE));
            metadata.online = 1;
            return metadata;
        } catch (RuntimeException e) {
            // setDataSource refuses a url it cannot open or a file it cannot read.
            return fail(ERROR_READ);
        } finally {
            MetadataFetchTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (detailsListener != null)
            detailsListener.onTrackInfoReceived(details);
        else
            super.onPostExecute(metadata);
    }
}
