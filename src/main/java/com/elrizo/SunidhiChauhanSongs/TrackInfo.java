package com.elrizo.SunidhiChauhanSongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track's tags, read with MediaMetadataRetriever from a file path or URL. A tag the source lacks
 * is null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;

    /**
     * Reads the tags; a source that can't be read throws (IllegalArgumentException or
     * RuntimeException, as the retriever does).
     */
    public TrackInfo(String source) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            if (source.startsWith("http://") || source.startsWith("https://"))
                retriever.setDataSource(source, new HashMap<String, String>());
            else
                retriever.setDataSource(source);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        }
        finally {
            retriever.release();
        }
    }
}
