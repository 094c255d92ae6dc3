package com.mivorio.dev842139.app994893;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /** The track types of a section's track_types array: "asset", "file" or "live". */
    public enum MediaType {
        /** A file in the app's assets. */
        ASSET,
        /** A file on the web, which can be downloaded. */
        FILE,
        /** A live stream. */
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        static MediaType of(String type) {
            // " file " gives FILE. Locale.US keeps the upper-casing of "i" the same in every
            // locale. An unknown name throws IllegalArgumentException, and null throws
            // NullPointerException.
            return valueOf(type.trim().toUpperCase(java.util.Locale.US));
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public MediaType mediaType = MediaType.ASSET;

    private static final AudioItem EMPTY = new AudioItem();

    public AudioItem() {
    }

    AudioItem(String uri, String title, String description, MediaType mediaType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.mediaType = mediaType;
    }

    /** The item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // The same URI as an asset and as a file counts as two items. Null items or a null URI
        // never match.
        return (a != null) && (b != null) && (a.uri != null) && a.uri.equals(b.uri) && (a.mediaType == b.mediaType);
    }

    public boolean isAsset() {
        return mediaType == MediaType.ASSET;
    }

    public boolean hasWebUri() {
        return (uri != null) && Playlist.isWebAddress(uri);
    }

    /** A file on the web can be kept in the download cache; a live stream cannot. */
    public boolean isCacheable() {
        // A FILE item also needs a web address to be cached.
        return (mediaType == MediaType.FILE) && hasWebUri();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The positions (title, artist, album, year, description, uri, type) must match those read
        // in createFromParcel().
        out.writeStringArray(new String[]{title, artist, album, year, description, uri, mediaType.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] values = in.createStringArray();
            AudioItem item = new AudioItem(values[5], values[0], values[4], MediaType.valueOf(values[6]));
            item.artist = values[1];
            item.album = values[2];
            item.year = values[3];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
