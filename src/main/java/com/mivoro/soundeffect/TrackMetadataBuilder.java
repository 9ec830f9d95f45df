/*
 * Fluent builder for TrackInfo. Each setter stores one field and returns this, so calls chain;
 * build hands all six fields to the TrackInfo constructor in the order title, artist, album, year,
 * duration, genre.
 */
package com.mivoro.soundeffect;

public final class TrackMetadataBuilder {
    private String title;
    private String artist;
    private String album;
    private String year;
    private String duration;
    private String genre;

    public TrackMetadataBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public TrackMetadataBuilder setArtist(String artist) {
        this.artist = artist;
        return this;
    }

    public TrackMetadataBuilder setAlbum(String album) {
        this.album = album;
        return this;
    }

    public TrackMetadataBuilder setYear(String year) {
        this.year = year;
        return this;
    }

    public TrackMetadataBuilder setDuration(String duration) {
        this.duration = duration;
        return this;
    }

    public TrackMetadataBuilder setGenre(String genre) {
        this.genre = genre;
        return this;
    }

    public TrackInfo build() {
        // Fields that were never set are passed as null. build can be called again, and each call
        // yields a new TrackInfo.
        return new TrackInfo(title, artist, album, year, duration, genre);
    }
}
