package com.elrizo.SunidhiChauhanSongs;

import android.content.Context;

/**
 * Makes a Track of an AudioItem: the cached file where the cache holds it, else its URL.
 */
public class TrackLoader {
    public interface TrackLoadListener {
        void onTrackLoaded(Track track);

        void onError(String msg, int id);
    }

    private final Context context;
    private final AudioCacheManager cache;

    /**
     * The cache may be null while it is not bound yet: then nothing counts as cached.
     */
    public TrackLoader(Context context, AudioCacheManager cache) {
        this.context = context;
        this.cache = cache;
    }

    public void load(AudioItem item, TrackLoadListener listener) {
        if (item.url == null || item.url.length() == 0)
            listener.onError(context.getString(R.string.track_has_no_url, item.title), -3);
        else if (cache != null && cache.isCached(item.url))
            listener.onTrackLoaded(new Track(item, cache.getItemPath(item.url)));
        else if (!NetworkChecker.isAvailable())
            listener.onError(context.getString(R.string.no_network_for_track, item.title), -1);
        else
            listener.onTrackLoaded(new Track(item, item.url));
    }
}
