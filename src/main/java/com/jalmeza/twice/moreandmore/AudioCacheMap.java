package com.jalmeza.twice.moreandmore;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

// The items of one audio cache by source URI, least recently used first. Past its capacity the
// least recently used item is dropped and its file deleted.
// The saver, loader and updater services reach a map from their own threads, hence synchronized.
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDelete(String fromUri, String toPath, boolean bFileDeleted);
    }

    // Placeholder for "no cache"; a service replaces it with a real map.
    public static final AudioCacheMap NULL_CACHE = new AudioCacheMap(0, null);

    public volatile AudioCacheApi.StatusListener listener;
    public volatile DeleteCallback deleteCallback;

    private final LinkedHashMap<String, CacheItem> items;

    /**
     * capacity is the most items kept, and deleteCallback may be null.
     */
    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // Access order, so the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put, under the map's lock, since every put is made by a
                // synchronized caller. With capacity 0, as in NULL_CACHE, each new entry is
                // dropped at once.
                if(size() <= capacity)
                    return false;
                File file = new File(eldest.getValue().path);
                // A file that is already gone counts as deleted. The entry is dropped even when
                // the delete fails, and the callback learns which happened.
                boolean bDeleted = !file.exists() || file.delete();
                // Read once, so a concurrent change of the volatile field can't turn it null
                // between the check and the call.
                DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                if(callback != null)
                    callback.onDelete(eldest.getKey(), eldest.getValue().path, bDeleted);
                return true;
            }
        };
    }

    // The entry for fromUri, made when it is missing.
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if(item == null) {
            item = new CacheItem();
            // This put may drop the least recently used entry and delete its file.
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean containsKey(String fromUri) {
        return items.containsKey(fromUri);
    }

    // The empty item for an unknown URI.
    public synchronized CacheItem get(String fromUri) {
        // In access order a get moves the entry to the most recently used end. So it counts as use
        // and changes the map, hence the lock; containsKey does neither.
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.getEmpty();
    }

    // Cached means there is an entry and its file is available.
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.available;
    }

    public synchronized String getPath(String fromUri) {
        return get(fromUri).path;
    }

    public synchronized void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    public synchronized String getFileName(String fromUri) {
        return new File(getPath(fromUri)).getName();
    }

    /**
     * Reads no map state, so it needs no lock.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    // A path in the cache directory named after the URI's last segment.
    public String makeFilePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if(name == null || name.length() == 0)
            name = Integer.toHexString(fromUri.hashCode());
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public void setState(String fromUri, CacheItem.Status status) {
        setStateAt(fromUri, -1, status);
    }

    // A position below 0 leaves the item's position as it is.
    public void setStateAt(String fromUri, int position, CacheItem.Status status) {
        boolean bChanged;
        synchronized(this) {
            CacheItem item = item(fromUri);
            if(position >= 0)
                item.position = position;
            // Compared under the lock, so each real change is reported once.
            bChanged = item.status != status;
            item.status = status;
        }
        // Called outside the lock, so a listener may call back into this map.
        AudioCacheApi.StatusListener statusListener = listener;
        if(bChanged && statusListener != null)
            statusListener.onStatusChanged(fromUri, status);
    }

    public synchronized void setSize(String fromUri, int size) {
        item(fromUri).size = size;
    }

    public synchronized void setAvailable(String fromUri, boolean bAvailable) {
        item(fromUri).available = bAvailable;
    }

    // Copies every item of other into this map, replacing the entries of the same URI.
    public void copyItems(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        // Only one lock is held at a time, never both, so two maps copying into each other can't
        // deadlock. The copies keep the maps from sharing items, and putAll may still evict past
        // the capacity.
        synchronized(other) {
            for(Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.put(entry.getKey(), entry.getValue().copy());
        }
        synchronized(this) {
            items.putAll(copies);
        }
    }

    // Writes every item, least recently used first, as JSON.
    public synchronized void writeTo(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("path", item.path)
                        .put("size", item.size)
                        .put("available", item.available)
                        .put("status", item.status.name())
                        .put("position", item.position));
            }
            // One UTF-8 document: {"items": [{uri, path, size, available, status, position},
            // ...]}.
            out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
        } catch(JSONException e) {
            throw new IOException(e);
        }
    }

    // Adds the items that writeTo wrote; content that is not such a cache throws IOException.
    public synchronized void readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at the end and never 0 for a non-empty buffer.
        for(int count; (count = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, count);
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for(int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = object.getString("path");
                item.size = object.getInt("size");
                item.available = object.getBoolean("available");
                // An unknown status name throws IllegalArgumentException, which is caught below.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.position = object.getInt("position");
                // Items are put in file order, so the order that writeTo saved is restored.
                // Existing entries stay, and the capacity still applies.
                items.put(object.getString("uri"), item);
            }
        } catch(JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
