/*
 * Unchangeable holder for the three text tags that a tag task reads and hands to its listener.
 */
package com.ixlerel.dev5820.app747038;

/**
 * The tags of a track that the track info dialog shows. A tag the track lacks is null.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(final String artist, final String album, final String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
