package com.jalmeza.twice.moreandmore;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

// Reads the app's cache file named FILENAME into a new map, registers it under that name, and
// reports LOADED, FILE_NOT_FOUND, ERROR or CANCELLED by local broadcast, MERGE_AND_DELETE echoed.
public class AudioCacheLoader extends CancellableIntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent != null ? intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.FILENAME") : null;
        if(fileName == null)
            return; // the CANCEL intent, handled in onStartCommand.

        String result = "LOADED";
        // There is no delete callback yet. A file with more items than the default capacity loses
        // its least recently used items on read, and their audio files are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try(InputStream in = openFileInput(fileName)) {
            map.readFrom(in);
        } catch(FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch(IOException e) {
            result = "ERROR";
        }
        // Checked after reading, so a cancel that arrives during the read discards the map.
        if(cancelled)
            result = "CANCELLED";
        else if("LOADED".equals(result))
            AudioCacheService.registerCache(fileName, map);

        // The action ends in the result, for example
        // com.jalmeza.twice.moreandmore.AudioCacheLoader.broadcast.LOADED.
        Intent broadcast = new Intent("com.jalmeza.twice.moreandmore.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalmeza.twice.moreandmore.extra.FILENAME", fileName);
        broadcast.putExtra("com.jalmeza.twice.moreandmore.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.jalmeza.twice.moreandmore.extra.MERGE_AND_DELETE", false));
        broadcaster.sendBroadcast(broadcast);
    }
}
