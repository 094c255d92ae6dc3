package com.mivorio.dev842139.app994893;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets: its title and bitrate as StreamMetadata, or, for
 * a DetailsListener, its artist, album, year and genre as TrackDetails. The asset is closed when
 * done. The url reported to an OnCompleteListener is null, as an asset has none.
 */
public class MetadataFetchTask extends TrackInfoTask<AssetFileDescriptor> {

    private final DetailsListener detailsListener;
    /** Set in doInBackground; null when the track could not be read or has none of the tags. */
    private TrackDetails details;

    public MetadataFetchTask(TrackInfoTask.OnCompleteListener listener) {
        super(listener);
        this.detailsListener = null;
    }

    public MetadataFetchTask(DetailsListener listener) {
        // The cast picks the OnCompleteListener constructor, since a bare null would fit both of
        // TrackInfoTask's constructors.
        super((TrackInfoTask.OnCompleteListener) null);
        this.detailsListener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = ((params != null) && (params.length > 0)) ? params[0] : null;
        // Fails before a retriever exists, so the finally block below never sees a null
        // descriptor.
        if (afd == null)
            return fail(ERROR_READ);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick this asset out of the larger file that the descriptor
            // covers.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            details = readDetails(retriever);

            StreamMetadata metadata = new StreamMetadata(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE));
            metadata.bitrate = kbits(tag(retriever, MediaMetadataRetriever.METADATA_KEY_BITRATE));
            // An asset can always be played, so it counts as online.
            metadata.online = 1;
            return metadata;
        } catch (RuntimeException e) {
            // setDataSource refuses a file it cannot read.
            details = null;
            return fail(ERROR_READ);
        } finally {
            // Runs on success and failure alike. The retriever is released before the descriptor
            // it reads from is closed.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // Nothing more to do with it.
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // A DetailsListener receives only the details, which may be null; the metadata is not
        // passed on.
        if (detailsListener != null)
            detailsListener.onTrackInfoReceived(details);
        else
            super.onPostExecute(metadata);
    }

    /** The artist, album, year and genre tags; null when the track has none of them. */
    static TrackDetails readDetails(MediaMetadataRetriever retriever) {
        TrackDetails read = new TrackDetails();
        read.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // An empty artist tag falls back to the album artist.
        if (read.artist.length() == 0)
            read.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        read.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        read.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        read.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        boolean untagged = (read.artist.length() == 0) && (read.album.length() == 0)
                && (read.year.length() == 0) && (read.genre.length() == 0);
        return untagged ? null : read;
    }

    /** A tag's value, trimmed; "" when the track has none. */
    static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value.trim() : "";
    }

    /** A bitrate tag in bit/s as whole kbit/s; 0 when missing or not a number. */
    static int kbits(String bitsPerSecond) {
        try {
            // Rounds to the nearest kbit/s: 128000 gives 128, 127600 gives 128, 127499 gives 127.
            // A null tag makes parseLong throw, so it gives 0.
            return (int) ((Long.parseLong(bitsPerSecond) + 500) / 1000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Called from a finally block, so nothing it throws is allowed to escape.
            retriever.release();
        } catch (IOException e) {
            // Released as far as it can be.
        } catch (RuntimeException e) {
            // Likewise.
        }
    }
}
