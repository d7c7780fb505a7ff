/*
 * Declares what a bound client may call on the audio cache, every operation keyed by the remote
 * URI, plus a listener for status changes of an entry.
 */
package com.elrizo.SunidhiChauhanSongs;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheManager {
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fromUri);

    boolean removeCachedFile(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    String getItemPath(String fromUri);

    String getItemFileName(String fromUri);
}
