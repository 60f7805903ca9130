package com.valdario.dozi;

/**
 * The tags read from a track's file. A tag the file doesn't have is "" (never null).
 */
final class TrackInfo
{
    final String title;
    final String artist;
    final String album;
    final String year;
    /** What the file says of itself: its length, type and bit rate, those it has. */
    final String details;

    TrackInfo( String title, String artist, String album, String year, String details )
    {
        this.title = title == null ? "" : title;
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.year = year == null ? "" : year;
        this.details = details == null ? "" : details;
    }
}
