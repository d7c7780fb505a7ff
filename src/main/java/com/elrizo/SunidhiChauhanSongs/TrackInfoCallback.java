/*
 * Callback that receives a TrackInfo holding a track's tags.
 */
package com.elrizo.SunidhiChauhanSongs;

public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
