/*
 * Holds the artist, album and genre tags read from one track, each set once when it is built.
 */
package com.solrovio.lagudennycaknanlosdol;

/**
 * Tags read from a track.
 */
public class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
