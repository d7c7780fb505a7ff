/*
 * Holds one track's URL, title, description and type; the type "stream" makes the player activity
 * skip reading tags.
 */
package com.elrizo.SunidhiChauhanSongs;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public String title;
    public String url;
    public String description;
    public String trackType;

    public AudioItem(String url, String title, String description, String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
