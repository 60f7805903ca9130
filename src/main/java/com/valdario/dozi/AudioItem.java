package com.valdario.dozi;

/**
 * One track of a playlist: the path of its audio file, its title, description and type.
 */
public class AudioItem
{
    final String path ;
    String title ;
    final String description ;
    final String type ;

    AudioItem( String path, String title, String description, String type )
    {
        this.path = path ;
        this.title = title ;
        this.description = description ;
        this.type = type ;
    }
}
