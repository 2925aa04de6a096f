/*
 * Checks how the audio cache service writes its item map to a private file and reads it back,
 * through SAVE_CACHE and LOAD_CACHE intents, selectCache, and the AudioCacheSaver and
 * AudioCacheLoader services. Setup seeds two items: a is downloaded, available, 1234 in size and
 * at position 1, and b is queued. The tests then compare what comes back after SAVED, LOADED or
 * ERROR broadcasts. The cases cover a save skipped when nothing changed, a load held back behind a
 * pending save of the same file, a corrupt file, and a merge that deletes its source.
 */
package com.jalmeza.twice.moreandmore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
    private static final String PREFIX = "com.jalmeza.twice.moreandmore.AudioCache.broadcast.";

    @Rule
    public final ServiceHost host = new ServiceHost(PREFIX + "SAVED", PREFIX + "LOADED", PREFIX + "ERROR");
    private AudioCacheService service;

    @Before
    public void start() {
        service = host.start(host.intent(AudioCacheService.class, "com.jalmeza.twice.moreandmore.AudioCache.action.START"));
        service.setItemStateAt("http://h/a.mp3", 1, CacheItem.Status.DOWNLOADED);
        service.setItemAvailable("http://h/a.mp3", true);
        service.setItemSize("http://h/a.mp3", 1234);
        service.setItemState("http://h/b.mp3", CacheItem.Status.QUEUED);
    }

    /**
     * The ONLY_IF_CHANGED extra lets the service skip a save when the map is unchanged since the
     * last one.
     */
    private void save(String fileName, boolean onlyIfChanged) {
        host.start(host.intent(AudioCacheService.class, "com.jalmeza.twice.moreandmore.AudioCache.action.SAVE_CACHE")
                .putExtra("com.jalmeza.twice.moreandmore.extra.FILENAME", fileName)
                .putExtra("com.jalmeza.twice.moreandmore.extra.ONLY_IF_CHANGED", onlyIfChanged));
    }

    @Test
    public void saveWritesTheItemsOnceUnlessChanged() {
        save("saved", false);
        host.runUntil(() -> host.received(PREFIX + "SAVED").size() == 1);
        assertTrue(service.getFileStreamPath("saved").exists());

        // Nothing changed since the first save, so no further service is started; after b turns to
        // ERROR, the same request goes through and a second SAVED arrives.
        save("saved", true);
        assertNull(shadowOf(host.app).peekNextStartedService());
        service.setItemState("http://h/b.mp3", CacheItem.Status.ERROR);
        save("saved", true);
        host.runUntil(() -> host.received(PREFIX + "SAVED").size() == 2);
    }

    @Test
    public void selectingASavedCacheLoadsIt() {
        save("selected", false);
        host.runUntil(() -> host.received(PREFIX + "SAVED").size() == 1);
        // The name is registered with a null map; selecting "other", which has no saved file,
        // answers ERROR and leaves a map without a's entry.
        AudioCacheService.registerCache("selected", null);
        service.selectCache("other", false);
        host.runUntil(() -> host.received(PREFIX + "ERROR").size() == 1);
        assertFalse(service.hasEntry("http://h/a.mp3"));

        // Selecting the saved name reads its file, and every field of a and b comes back as
        // seeded.
        service.selectCache("selected", false);
        host.runUntil(() -> host.received(PREFIX + "LOADED").size() == 1);
        CacheItem a = service.getItem("http://h/a.mp3");
        assertEquals(CacheItem.Status.DOWNLOADED, a.status);
        assertTrue(a.available);
        assertEquals(1234, a.size);
        assertEquals(1, a.position);
        assertEquals(CacheItem.Status.QUEUED, service.getItem("http://h/b.mp3").status);
    }

    @Test
    public void loadWaitsForTheSaveOfTheSameFile() {
        // No file exists yet under this name, so the select answers one ERROR.
        service.selectCache("busy", true);
        host.runUntil(() -> host.received(PREFIX + "ERROR").size() == 1); // no file yet
        // A save and then a load of the same file start only the saver service; the loader waits
        // for the saver's answer.
        service.saveCache("busy");
        service.loadCache("busy");
        // Only the saver starts; the loader follows its answer.
        Intent saver = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertNull(shadowOf(host.app).peekNextStartedService());
        // Running the saver by hand lets the held load proceed, giving one SAVED and one LOADED,
        // with still only the earlier ERROR.
        host.start(saver);
        host.runUntil(() -> host.received(PREFIX + "LOADED").size() == 1);
        assertEquals(1, host.received(PREFIX + "SAVED").size());
        assertEquals(1, host.received(PREFIX + "ERROR").size());
    }

    @Test
    public void corruptFileAnswersError() throws IOException {
        // JSON cut short, with a number where the uri belongs; loading it answers ERROR, sends no
        // LOADED and registers no map under the name.
        try(OutputStream out = new FileOutputStream(service.getFileStreamPath("corrupt"))) {
            out.write("{\"items\": [{\"uri\": 1}]".getBytes());
        }
        host.start(host.intent(AudioCacheService.class, "com.jalmeza.twice.moreandmore.AudioCache.action.LOAD_CACHE")
                .putExtra("com.jalmeza.twice.moreandmore.extra.FILENAME", "corrupt"));
        host.runUntil(() -> host.received(PREFIX + "ERROR").size() == 1);
        assertTrue(host.received(PREFIX + "LOADED").isEmpty());
        assertNull(AudioCacheService.getCacheMap("corrupt"));
    }

    @Test
    public void mergeAddsTheLoadedCacheAndDeletesItsFile() throws IOException {
        // A separate map of capacity 10 with one downloaded item, written with writeTo into a
        // private file for the loader to read.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setState("http://h/c.mp3", CacheItem.Status.DOWNLOADED);
        try(OutputStream out = service.openFileOutput("merged", 0)) {
            other.writeTo(out);
        }
        // The loader is started directly with MERGE_AND_DELETE: c joins the current map, a stays
        // cached, the file is removed, and no map is registered as "merged".
        host.start(host.intent(AudioCacheLoader.class, null)
                .putExtra("com.jalmeza.twice.moreandmore.extra.FILENAME", "merged")
                .putExtra("com.jalmeza.twice.moreandmore.extra.MERGE_AND_DELETE", true));
        host.runUntil(() -> host.received(PREFIX + "LOADED").size() == 1 && !service.getFileStreamPath("merged").exists());

        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("http://h/c.mp3").status);
        assertTrue(service.isCached("http://h/a.mp3"));
        assertNull(AudioCacheService.getCacheMap("merged"));
    }
}
