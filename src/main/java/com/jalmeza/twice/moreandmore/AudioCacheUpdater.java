/*
 * Marks one item downloaded in a cache file and saves it, for a download whose cache is not the
 * one the service has current. The map comes from AudioCacheService's registry when the file name
 * is registered there; otherwise it is read fresh from the app's file. The item is then set to the
 * given path, available and DOWNLOADED, the whole map is written back to the same file, and a
 * broadcast reports the outcome with the download's key, path and autoplay extras echoed.
 */
package com.jalmeza.twice.moreandmore;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Records a download that ended for a cache other than the current one: marks KEY downloaded at
// PATH in that cache, saves the cache's file, and reports SAVED, ERROR or CANCELLED.
public class AudioCacheUpdater extends CancellableIntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started as a foreground service, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.makeNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only SET_DOWNLOADED does work; any other action, the CANCEL action included, does
        // nothing here.
        if(intent == null || !"com.jalmeza.twice.moreandmore.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return; // the CANCEL intent, handled in onStartCommand.
        String fileName = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.KEY");
        String path = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.PATH");

        String result = "SAVED";
        // The flag is read once, before the work starts, so a cancel that arrives later still lets
        // this save finish.
        if(cancelled) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if(map == null) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    // A missing cache file throws FileNotFoundException, which is an IOException,
                    // so it ends as ERROR and nothing is written.
                    try(InputStream in = openFileInput(fileName)) {
                        map.readFrom(in);
                    }
                }
                // setPath can add the entry, and an entry past the map's capacity drops the least
                // recently used item and deletes its file.
                map.setPath(key, path);
                map.setAvailable(key, true);
                // On a registered map this can call its status listener, on this worker thread.
                map.setState(key, CacheItem.Status.DOWNLOADED);
                try(OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                    map.writeTo(out);
                }
            } catch(IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.jalmeza.twice.moreandmore.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalmeza.twice.moreandmore.extra.KEY", key);
        broadcast.putExtra("com.jalmeza.twice.moreandmore.extra.PATH", path);
        broadcast.putExtra("com.jalmeza.twice.moreandmore.extra.AUTOPLAY", intent.getBooleanExtra("com.jalmeza.twice.moreandmore.extra.AUTOPLAY", false));
        broadcast.putExtra("com.jalmeza.twice.moreandmore.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.jalmeza.twice.moreandmore.extra.AUTOPLAY_INTENT"));
        broadcaster.sendBroadcast(broadcast);
    }
}
