package com.jalmeza.twice.moreandmore;

import android.app.IntentService;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

// The audio cache's helper services: each handles its intents in turn on a worker thread, answers
// by local broadcast, and takes its CANCEL action at once, as the playlist manager does.
abstract class CancellableIntentService extends IntentService {
    /**
     * Set by a CANCEL intent on the main thread and checked by the work on the worker thread; it is
     * never reset, so once set every later request to this instance ends as cancelled.
     */
    volatile boolean cancelled;
    LocalBroadcastManager broadcaster;
    private final String cancelAction;

    CancellableIntentService(String name) {
        super(name);
        // For example, FileDownloader's cancel action is
        // com.jalmeza.twice.moreandmore.FileDownloader.action.CANCEL.
        cancelAction = "com.jalmeza.twice.moreandmore." + name + ".action.CANCEL";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since onCreate runs first.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, not in onHandleIntent, so the cancel takes effect at once instead of
        // waiting behind queued work.
        if(intent != null && cancelAction.equals(intent.getAction())) {
            cancelled = true;
            stopSelf();
        }
        // The cancel intent is queued as well, which is why each onHandleIntent returns early on
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
