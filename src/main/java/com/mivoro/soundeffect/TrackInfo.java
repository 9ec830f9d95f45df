/*
 * An immutable holder of tag strings, filled through TrackMetadataBuilder. Only artist, album and
 * year are exposed, and the info callbacks read those.
 */
package com.mivoro.soundeffect;

/**
 * The tags of a sound file. Any of them may be null when the file does not carry it.
 */
public final class TrackInfo {
    /**
     * A single shared instance made by building without setting any tag, so empty() never
     * allocates.
     */
    private static final TrackInfo EMPTY = new TrackMetadataBuilder().build();

    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    private final String duration;
    private final String genre;

    TrackInfo(String title, String artist, String album, String year, String duration, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }

    /**
     * No tags at all.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
