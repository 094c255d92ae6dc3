package com.mivorio.dev842139.app994893;

/** The tags read from a track's file, shown in the track info dialog. */
public class TrackDetails {
    /**
     * Every field starts as null, and a tag that is never set stays null.
     */
    public String artist;
    public String album;
    public String year;
    public String genre;
    public String description;
}
