package com.elrizo.SunidhiChauhanSongs;

/**
 * A track ready to play: its item and the cached file's path or the URL to play.
 */
public class Track {
    public final AudioItem item;
    public final String path;

    public Track(AudioItem item, String path) {
        this.item = item;
        this.path = path;
    }
}
