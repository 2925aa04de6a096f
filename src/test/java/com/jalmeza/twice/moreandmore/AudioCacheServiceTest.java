/*
 * Exercises the audio cache service through the API its binder hands out. It covers item state,
 * size, position and availability, status broadcasts and the status listener, least-recently-used
 * eviction from a small map, and deletion by intent, by API, after the service is destroyed and
 * when a file can't be removed. Each test first starts the service with the START action on
 * mounted storage. It then drives the service through the ServiceHost rule and waits on the
 * broadcasts that the rule was built to collect.
 */
package com.jalmeza.twice.moreandmore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The three broadcast actions handed to the rule; tests read what arrived for each of them
     * back through host.received.
     */
    private static final String STATUS_CHANGE = "com.jalmeza.twice.moreandmore.AudioCache.broadcast.STATUS_CHANGE";
    private static final String DELETED = "com.jalmeza.twice.moreandmore.AudioCache.broadcast.DELETED";
    private static final String ERROR = "com.jalmeza.twice.moreandmore.AudioCache.broadcast.ERROR";

    @Rule
    public final ServiceHost host = new ServiceHost(STATUS_CHANGE, DELETED, ERROR);
    private AudioCacheService service;
    private AudioCacheApi api;

    @Before
    @SuppressWarnings("unchecked")
    public void bind() {
        // Marked mounted before the service starts, so StorageUtils.mediaStorageIsAvailable
        // reports true for the whole test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = host.start(host.intent(AudioCacheService.class, "com.jalmeza.twice.moreandmore.AudioCache.action.START"));
        // onBind answers a ServiceBinder, and its getService result is read through the
        // AudioCacheApi type; the cast can't be checked against the erased type parameter, hence
        // the suppressed warning.
        api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    // A cached item whose file holds a word.
    private File cached(String uri) throws IOException {
        File file = new File(api.getCacheDirectory(), uri.substring(uri.lastIndexOf('/') + 1));
        // The cache directory may not exist yet in a fresh run, and FileWriter would fail without
        // it.
        file.getParentFile().mkdirs();
        try(FileWriter writer = new FileWriter(file)) {
            writer.write("audio");
        }
        // The state is set to DOWNLOADED, the path is written straight into the service's cacheMap
        // field, and then the item is marked available, so the entry ends up cached as isCached
        // checks it.
        api.setItemState(uri, CacheItem.Status.DOWNLOADED);
        service.cacheMap.setPath(uri, file.getPath());
        api.setItemAvailable(uri, true);
        return file;
    }

    @Test
    public void apiSetsAndReadsItems() {
        // a gets a position of 3 and a size but is never marked available, so it has an entry yet
        // is not cached; b is DOWNLOADED and available, so isCached holds for it.
        api.setItemStateAt("http://h/a.mp3", 3, CacheItem.Status.QUEUED);
        api.setItemSize("http://h/a.mp3", 1000);
        api.setItemState("http://h/b.mp3", CacheItem.Status.DOWNLOADED);
        api.setItemAvailable("http://h/b.mp3", true);

        CacheItem a = api.getItem("http://h/a.mp3");
        assertEquals(CacheItem.Status.QUEUED, a.status);
        assertEquals(3, a.position);
        assertEquals(1000, a.size);
        assertFalse(a.available);
        assertTrue(api.hasEntry("http://h/a.mp3"));
        assertFalse(api.isCached("http://h/a.mp3"));
        assertTrue(api.isCached("http://h/b.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem("http://h/b.mp3").status);

        // An unknown URI still yields an item, READY and not available, and reading it creates no
        // entry, as hasEntry shows.
        CacheItem unknown = api.getItem("http://h/unknown.mp3");
        assertEquals(CacheItem.Status.READY, unknown.status);
        assertFalse(unknown.available);
        assertFalse(api.hasEntry("http://h/unknown.mp3"));
    }

    @Test
    public void statusChangesReachBroadcastAndListener() {
        final List<String> heard = new ArrayList<>();
        api.setStatusListener(new AudioCacheApi.StatusListener() {
            @Override
            public void onStatusChanged(String file, CacheItem.Status status) {
                heard.add(file + " " + status);
            }
        });
        // Setting QUEUED twice gives one notice, so only real changes reach the listener and
        // broadcasts: three calls make two broadcasts, a QUEUED then b ERROR.
        api.setItemState("http://h/a.mp3", CacheItem.Status.QUEUED);
        api.setItemState("http://h/a.mp3", CacheItem.Status.QUEUED);
        api.setItemState("http://h/b.mp3", CacheItem.Status.ERROR);
        host.runUntil(() -> host.received(STATUS_CHANGE).size() == 2);

        assertEquals(List.of("http://h/a.mp3 QUEUED", "http://h/b.mp3 ERROR"), heard);
        // Each STATUS_CHANGE broadcast carries the item URI as the FILE extra and the status name
        // as the STATUS extra.
        Intent second = host.received(STATUS_CHANGE).get(1);
        assertEquals("http://h/b.mp3", second.getStringExtra("com.jalmeza.twice.moreandmore.extra.FILE"));
        assertEquals("ERROR", second.getStringExtra("com.jalmeza.twice.moreandmore.extra.STATUS"));
    }

    @Test
    public void mapPastCapacityDropsLeastRecentlyUsed() throws IOException {
        // A map holding at most 2 entries is registered under a name and then selected, so a third
        // cached item exceeds it.
        AudioCacheService.registerCache("small", new AudioCacheMap(2, null));
        service.selectCache("small", false);
        File a = cached("http://h/a.mp3");
        File b = cached("http://h/b.mp3");
        // Reading a counts as a use, so b becomes the oldest use; caching c makes three entries,
        // and b's entry and file are dropped, with b's URI as the FROM_URI of the DELETED
        // broadcast.
        api.getItem("http://h/a.mp3"); // b is now the least recently used
        cached("http://h/c.mp3");
        host.runUntil(() -> !host.received(DELETED).isEmpty());

        assertFalse(b.exists());
        assertTrue(a.exists());
        assertFalse(api.hasEntry("http://h/b.mp3"));
        assertEquals("http://h/b.mp3", host.received(DELETED).get(0).getStringExtra("com.jalmeza.twice.moreandmore.extra.FROM_URI"));
    }

    @Test
    public void deleteRemovesDownloadedFiles() throws IOException {
        File a = cached("http://h/a.mp3");
        File b = cached("http://h/b.mp3");
        // a is deleted by a DELETE intent carrying FROM_URI, and b through deleteCache, which
        // answers true for a known URI; each ends in its own DELETED broadcast.
        host.start(host.intent(AudioCacheService.class, "com.jalmeza.twice.moreandmore.AudioCache.action.DELETE")
                .putExtra("com.jalmeza.twice.moreandmore.extra.FROM_URI", "http://h/a.mp3"));
        assertTrue(api.deleteCache("http://h/b.mp3"));
        host.runUntil(() -> host.received(DELETED).size() == 2);

        assertFalse(a.exists());
        assertFalse(b.exists());
        assertFalse(api.isCached("http://h/a.mp3"));
        assertFalse(api.isCached("http://h/b.mp3"));
        // After deletion, b's item reads back as READY, just as an unknown URI does.
        assertEquals(CacheItem.Status.READY, api.getItem("http://h/b.mp3").status);
    }

    @Test
    public void deleteEndingAfterDestroyMarksItsMap() throws IOException {
        File a = cached("http://h/a.mp3");
        // The map is kept before the destroy, so the check can still read it once the service is
        // gone; the pending delete still removes the file and clears that map's entry.
        AudioCacheMap map = service.cacheMap;
        assertTrue(api.deleteCache("http://h/a.mp3"));
        host.destroy(AudioCacheService.class);
        host.runUntil(() -> !a.exists() && !map.isCached("http://h/a.mp3"));
    }

    @Test
    public void deleteThatFailsAnswersError() throws IOException {
        // A directory that holds a file can't be deleted as a file.
        File dir = cached("http://h/dir");
        // The file is swapped for a directory holding a child, so deleting it as a file fails.
        dir.delete();
        new File(dir, "inside").mkdirs();
        assertTrue(api.deleteCache("http://h/dir"));
        host.runUntil(() -> !host.received(ERROR).isEmpty());

        // The ERROR broadcast carries the unable_to_delete_file text filled with the path, and the
        // item stays cached.
        assertEquals(service.getString(R.string.unable_to_delete_file, dir.getPath()),
                host.received(ERROR).get(0).getStringExtra("com.jalmeza.twice.moreandmore.extra.ERROR_MESSAGE"));
        assertTrue(api.isCached("http://h/dir"));
    }

    @Test
    public void deleteOfUnknownUriChangesNothing() {
        // deleteCache answers false for a URI with no entry, and creates none.
        assertFalse(api.deleteCache("http://h/unknown.mp3"));
        assertFalse(api.hasEntry("http://h/unknown.mp3"));
    }
}
