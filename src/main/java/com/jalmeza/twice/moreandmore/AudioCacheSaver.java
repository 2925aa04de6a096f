package com.jalmeza.twice.moreandmore;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.OutputStream;

// Writes the cache map registered under FILENAME to the app's file of that name, and reports
// SAVED, ERROR or CANCELLED by local broadcast.
public class AudioCacheSaver extends CancellableIntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The notification of a cache service that runs in the foreground, on the "audio_cache" channel
    // that AudioCacheService creates.
    static Notification makeNotification(Context context) {
        // AudioCacheUpdater uses this too, under its own notification id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started as a foreground service, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, makeNotification(this));
        // super takes a CANCEL intent at once and queues every intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent != null ? intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.FILENAME") : null;
        if(fileName == null)
            return; // the CANCEL intent, handled in onStartCommand.

        String result = "SAVED";
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // Checked only before writing, so a cancel that arrives during the write does not stop it.
        if(cancelled) {
            result = "CANCELLED";
        } else if(map == null) {
            result = "ERROR";
        } else {
            // MODE_PRIVATE replaces the file's earlier content.
            try(OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.writeTo(out);
            } catch(IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.jalmeza.twice.moreandmore.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalmeza.twice.moreandmore.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(broadcast);
    }
}
