package com.valdario.dozi;

/**
 * Keeps the playlist that the player plays: the playlist managers hand it each playlist they
 * load or expand.
 */
public class AudioService
{
    static Playlist playlist ;

    static void onPlaylistLoaded( Playlist loaded )
    {
        playlist = loaded ;
    }

    static void onPlaylistExpanded( Playlist expanded )
    {
        playlist = expanded ;
    }
}
