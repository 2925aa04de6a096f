package com.jalmeza.twice.moreandmore;

import android.app.PendingIntent;

// What a bound client can ask of the audio cache; AudioCacheService implements it.
public interface AudioCacheApi {
    /**
     * AudioCacheMap calls this only when an item's status really changes, and outside the map's
     * lock, so the listener may call back into the cache.
     */
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.Status status);
    }

    // Receives every status change of the current cache; null stops the calls.
    void setStatusListener(StatusListener listener);

    boolean download(String fromUri);
    boolean startDownload(String fromUri, boolean bOverwrite, boolean bAutoPlay, PendingIntent autoPlayIntent);
    boolean deleteCache(String fromUri);

    boolean isCached(String fromUri);
    boolean hasEntry(String fromUri);
    String getCacheDirectory();
    String getItemPath(String fromUri);
    String getItemFileName(String fromUri);
    CacheItem getItem(String fromUri);

    void setItemState(String fromUri, CacheItem.Status status);
    void setItemStateAt(String path, int position, CacheItem.Status status);
    void setItemSize(String fileName, int size);
    void setItemAvailable(String path, boolean bAvailable);
}
