package com.jalmeza.twice.moreandmore;

// One cached audio file: where it is stored, how large it is, whether the file is there to play,
// what is happening to it, and its position in the player's list.
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * A new item has this path, is unavailable, READY and at position 0.
     */
    public String  path = "";
    public int     size;
    public boolean available;
    public Status  status = Status.READY;
    public int     position;

    /**
     * A new item each call, so a caller that changes it changes no map.
     */
    public static CacheItem getEmpty() {
        return new CacheItem();
    }

    /**
     * AudioCacheMap.copyItems uses this so two maps never share an item.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.size = size;
        item.available = available;
        item.status = status;
        item.position = position;
        return item;
    }
}
