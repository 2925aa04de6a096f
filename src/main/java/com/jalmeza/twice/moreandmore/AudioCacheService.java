/*
 * Keeps an in-memory map of downloaded audio items and coordinates helper services that download
 * files, save and load the map, and update maps of other caches, each reporting back through local
 * broadcasts. Clients call the public methods through a binder or send action intents to
 * onStartCommand; both paths change cacheMap, whose status listener stamps lastUpdateTime and
 * rebroadcasts each change. Each started download raises activeDownloads and keeps a foreground
 * notification up. The downloader and updater receivers lower that count, and at zero the map is
 * saved if it changed since the last save and the notification is removed. Caches are held in a
 * static registry by file name so loads and merges can swap which map is current, and a load of a
 * file that is being saved waits until that save ends.
 */
package com.jalmeza.twice.moreandmore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// A facade service that provides an API for accessing an AudioCache.
// Downloader, Saver and Loader services are started by this service to assist with
// transferring the cached data to and from persistent storage.
// This service also controls deletion of files.
// An API is provided for API users to initiate downloads and monitor their status.
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates, so
     * each new map starts with the same value.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }
    /**
     * Registry key of the map held in cacheMap. It is stamped on each download request so the
     * downloader receiver can tell whether a broadcast belongs to the map in use. It stays empty
     * until selectCache sets it, and SAVE_CACHE and LOAD_CACHE fall back to it when no file name
     * is given.
     */
    String currentCacheName = "";

    /**
     * Number of downloads that have started and not yet ended. It is raised in
     * showForegroundNotification, lowered by the downloader and updater receivers, and clamped at
     * zero. Reaching zero triggers a save of changed data and removal of the foreground
     * notification.
     */
    private int   activeDownloads;
    /**
     * URIs of downloads in flight. This is null rather than empty when nothing is pending, because
     * the receivers drop the set when its last URI is removed and addPending builds a new one. A
     * URI already here makes startDownload return true without sending a new request.
     */
    private Set<String> pendingUrls;

    /**
     * Times in milliseconds. lastUpdateTime is stamped on every status change and applied load,
     * lastSaveTime takes saveStartTime when a save completes, and hasUnsavedChanges compares the
     * two.
     */
    private long   lastSaveTime;
    private long   saveStartTime;
    private long   lastUpdateTime;
    /**
     * File names of the save and the load in progress, or empty when none is running. They stop a
     * second save or load of the same name from starting, and they let the receivers ignore
     * broadcasts for other names.
     */
    private String savingFilename;
    private String loadingFilename;
    /**
     * Name of a load that was held back because the same file was being saved. The saver receiver
     * starts it when that save ends, whether the save succeeded, was cancelled or failed.
     */
    private String pendingLoadFilename = "";

    // Keeps track of caches by file name. Helps switching between caches.
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Maps a file name to its cache in a registry shared by every instance in the process; the
     * registry is created on first use. A null cache removes the name and a null or empty name is
     * ignored. For example, registerCache("x", null) followed by getCacheMap("x") returns null.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if(fileName == null || fileName.length() == 0)
            return;

        if(cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<>();

        if(cache != null)
            cacheRegistry.put(fileName, cache);
        else
            cacheRegistry.remove(fileName);
    }
    /**
     * Returns null for a null or empty name, before any cache has been registered, and for a name
     * that is not registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return (fileName != null && fileName.length() > 0 && cacheRegistry != null) ? cacheRegistry.get(fileName) : null;
    }
    /**
     * Records in the service's private preferences that a cache file is gone, under the key
     * notfound_ plus the name, so a.cache becomes notfound_a.cache. apply writes in the background
     * and returns at once; empty names are skipped.
     */
    private static void markNotFound(Context context, String fileName) {
        if(fileName == null || fileName.length() == 0)
            return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    // Delete callback is assigned to each AudioCacheMap instance as it is created.
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        // Called by a map after it tries to remove an item's file. Success becomes a DELETED
        // broadcast carrying the URI and path, and failure becomes an ERROR broadcast whose
        // message names the path.
        public void onDelete(String fromUri, String toPath, boolean bFileDeleted) {
            if(bFileDeleted)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };
    /**
     * The map in use, built when the instance is constructed. Its status listener is attached only
     * in onCreate, so changes made before then are neither stamped nor rebroadcast. onDestroy sets
     * it to null, which is why the API methods below check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    // If cache status has changed, start the save service.
    private void saveIfChanged() {
        // Saves under currentCacheName only when a status change or an applied load came after the
        // start of the last finished save. When nothing has changed since then, no saver is
        // started.
        if(hasUnsavedChanges())
            saveCache(currentCacheName);
    }
    private boolean hasUnsavedChanges() {
        // Both times start at zero, so a fresh service reports no unsaved changes until the first
        // status change stamps lastUpdateTime.
        return lastUpdateTime > lastSaveTime;
    }

    // Start the saver service.
    final void saveCache(String fileName) {
        // Saves the map in use under fileName. startSaver registers cacheMap under that name
        // before the saver starts, so getCacheMap(fileName) returns it.
        startSaver(fileName, cacheMap);
    }
    /**
     * Only one save per name runs at a time. Starting a save for a different name replaces
     * savingFilename and saveStartTime, and from then on the saver receiver ignores broadcasts for
     * the earlier name.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        // Already saving, don't start again.
        if(fileName == null || fileName.length() == 0 || map == null || fileName.equals(savingFilename))
            return;

        // The map is registered, and savingFilename and saveStartTime are set, before the service
        // starts. A SAVED broadcast for this name is therefore matched and credited with the time
        // the save began.
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, map);
        intent.putExtra("com.jalmeza.twice.moreandmore.extra.FILENAME", fileName);
        savingFilename = fileName;
        saveStartTime = System.currentTimeMillis();

        // ContextCompat uses startForegroundService on API 26 and later, where the started service
        // must call startForeground soon after starting; on older versions it falls back to a
        // plain startService.
        ContextCompat.startForegroundService(this, intent);
    }

    // Start the loader service.
    final void loadCache(String fileName) {
        // Loads are deduplicated by name. A repeat of the load in progress is dropped, and a load
        // of the file currently being saved is parked in pendingLoadFilename so that it starts
        // only after that save ends.
        if(fileName == null || fileName.length() == 0)
            return;
        if(fileName.equals(loadingFilename))
            return; // already loading this file.
        if(fileName.equals(savingFilename)) {
            pendingLoadFilename = fileName; // the saver receiver loads it once the save ends.
            return;
        }

        // Load a different file.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.jalmeza.twice.moreandmore.extra.FILENAME", fileName);
        // loadingFilename is set before the loader starts so that its broadcasts match. Starting
        // the load also clears a matching parked request, so the saver receiver does not load the
        // same file a second time.
        loadingFilename = fileName;
        startService(intent);
        if(fileName.equals(pendingLoadFilename))
            pendingLoadFilename = "";
    }

    /**
     * Makes the cache registered under fileName the current one. If none is registered, an empty
     * map takes its place at once and a load is started, so lookups run against the empty map
     * until the loader reports back. If one exists, it takes over the service's callbacks, and
     * when bCopyItems is set and it is a different map, copyItems is called on it with the
     * outgoing map.
     */
    final void selectCache(String fileName, boolean bCopyItems) {
        AudioCacheMap map = getCacheMap(fileName);
        if(map == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            // A new map needs the status listener too; without it, its changes would not stamp
            // lastUpdateTime and saveIfChanged would never see them.
            cacheMap.listener = statusChangeHandler;
            registerCache(fileName, cacheMap);
            // start the loader.
            loadCache(fileName);
        } else {
            map.deleteCallback = deleteCallback;
            map.listener = statusChangeHandler;
            if(bCopyItems && cacheMap != null && map != cacheMap)
                map.copyItems(cacheMap);
            cacheMap = map;
        }
        // The name changes while the load is still running, so the loader receiver's match against
        // currentCacheName accepts the loaded result for this name.
        currentCacheName = fileName;
    }

    // Merge the loaded cache into the current one, then delete the loaded cache's file.
    private boolean mergeCache(String fileName) {
        // Fails for an empty name, for the current cache's own name, or when nothing is registered
        // under the name. It returns false in those cases, so the loader receiver sends no LOADED
        // broadcast.
        if(fileName == null || fileName.length() == 0 || fileName.equals(currentCacheName))
            return false;
        AudioCacheMap map = getCacheMap(fileName);
        if(map == null)
            return false;

        map.deleteCallback = deleteCallback;
        map.listener = statusChangeHandler;
        // After copyItems with the current map, the loaded map becomes current and is registered
        // under currentCacheName, replacing the old map there. The next save of the current name
        // therefore writes the merged map.
        if(map != cacheMap && cacheMap != null)
            map.copyItems(cacheMap);
        cacheMap = map;
        registerCache(currentCacheName, cacheMap);

        // The merged file is deleted from app-private storage in the background without waiting
        // for the result. It is also marked not found and dropped from the registry, so a later
        // getCacheMap on that name returns null.
        File cacheFile = getFileStreamPath(fileName);
        String fullPath = cacheFile.getAbsolutePath();
        if(cacheFile.exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                @Override
                public void onDeleted(boolean successful) {
                    // Nothing to do after the delete.
                }
            }).execute(fullPath);
        }
        markNotFound(this, fileName);
        // The registry exists at this point, because getCacheMap found the map in it.
        cacheRegistry.remove(fileName);
        return true;
    }
    
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Built once and reused, so each progress update changes the text and progress of the same
     * builder before building a new notification. The channel id matches the channel created in
     * onCreate on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(),
                    "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);            // remove the timestamp
        }
        return notificationBuilder;
    }

    /**
     * Raises the active count for each download that gets past startDownload's checks. It posts or
     * replaces the foreground notification under a single id, so several downloads share one
     * notification.
     */
    private void showForegroundNotification(Notification notification) {
        // Start the app in the foreground as a service.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void addPending(String fromUri) {
        if(pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(fromUri);
    }
    /**
     * False for a null URI and whenever no download is in flight.
     */
    final boolean isPending(String fromUri) {
        return (pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri));
    }

    // Download interfaces
    // download() should also be called when executing from external playlists where
    // it is undesirable to download the same item twice.
    public final boolean download(String fromUri) {
        // Never overwrites and never autoplays, so an item that is already cached with its file
        // present is only reported, not fetched again.
        return startDownload(fromUri, false, false, null);
    }
    // startDownload() should be called when explicitly downloading files to disk
    // so it can overwrite files.
    public final boolean startDownload(String fromUri, boolean bOverwrite, boolean bAutoPlay, PendingIntent autoPlayIntent) {
        // An item already in flight counts as success and starts nothing, even when bOverwrite is
        // set.
        if(isPending(fromUri))
            return true;

        if(cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return false;

        // A cached entry whose file was removed outside the map falls through and is downloaded
        // again. An entry whose file exists is marked READY and announced as already in cache,
        // with no download and no change to the active count.
        if(!bOverwrite && cacheMap.isCached(fromUri)) {
            String fullPath = cacheMap.getPath(fromUri);
            // Only report it as cached if the file still exists.
            File audioFile = new File(fullPath);
            if(audioFile.exists()) {
                cacheMap.setState(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, fullPath);
                return true;
            }
        }

        // Check for availability of storage device and proper permissions before attempting to download the file.
        if(!StorageUtils.mediaStorageIsAvailable())
            return false;

        // Shown only once a download is sure to start, as the receivers lower the count only for
        // pending downloads.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        // mark the file as queued
        cacheMap.setState(fromUri, CacheItem.Status.QUEUED);

        // Ensure cache directory exists.
        new File(cacheMap.getDirectory()).mkdirs();

        // Make the file path for the download.
        String fullPath = cacheMap.makeFilePath(fromUri);
        // The path is built by the map and stored in it before the request is assembled, and
        // TO_PATH is then read back from the map.
        cacheMap.setPath(fromUri, fullPath);

        // start the downloader service
        Intent intent = new Intent(this, FileDownloader.class);
        // These extras carry what the downloader receiver later reads back: the URI and path, the
        // autoplay flag and the PendingIntent to fire on completion, and the current cache's name.
        // That name decides whether the result updates this map or is passed on to
        // AudioCacheUpdater.
        intent.putExtra("com.jalmeza.twice.moreandmore.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalmeza.twice.moreandmore.extra.TO_PATH", cacheMap.getPath(fromUri));
        intent.putExtra("com.jalmeza.twice.moreandmore.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.jalmeza.twice.moreandmore.extra.AUTOPLAY", bAutoPlay);
        intent.putExtra("com.jalmeza.twice.moreandmore.extra.AUDIO_CACHE_FILENAME", currentCacheName);
        intent.putExtra("com.jalmeza.twice.moreandmore.extra.TIMESTAMP", System.currentTimeMillis());

        if(autoPlayIntent != null)
            intent.putExtra("com.jalmeza.twice.moreandmore.extra.AUTOPLAY_INTENT", autoPlayIntent);

        intent.putExtra("com.jalmeza.twice.moreandmore.extra.OVERWRITE", bOverwrite);

        // HTML is listed as unacceptable, while the accept header asks for audio of any subtype.
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html"); // don't accept HTML files
        intent.putStringArrayListExtra("com.jalmeza.twice.moreandmore.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

        // The URI enters the pending set after the request is sent. The DOWNLOADING broadcast adds
        // it again, which the set ignores.
        startService(intent);
        // add this item to the list of active downloads
        addPending(fromUri);
        return true;
    }

    /**
     * Returns false when the map is gone, the URI is empty, storage is unavailable or the URI is
     * not cached. Otherwise it returns true before any file delete finishes, including when the
     * stored path is empty, in which case nothing changes. The outcome of an actual delete arrives
     * later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCache(final String fromUri) {
        if(cacheMap == null || fromUri == null || fromUri.length() <= 0 || !StorageUtils.mediaStorageIsAvailable())
            return false;

        // If we don't have it in the cache, then nothing to delete
        if(!cacheMap.isCached(fromUri))
            return false;

        // Attempt to delete physical file.
        final String fullPath = cacheMap.getPath(fromUri);
        if(fullPath != null && fullPath.length() > 0) {
            File audioFile = new File(fullPath);
            if(audioFile.exists()) {
                final AudioCacheMap map = cacheMap;
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                    @Override
                    public void onDeleted(boolean successful) {
                        // Runs when the delete task finishes, when cacheMap may be another map or,
                        // after onDestroy, null; the map that the entry was read from is updated.
                        if(successful) {
                            // The entry is flagged unavailable and set back to READY rather than
                            // removed from the map.
                            map.setAvailable(fromUri, false);
                            map.setState(fromUri, CacheItem.Status.READY);
                            broadcastDeleted(fromUri, fullPath);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, fullPath));
                        }
                    }
                });
                deleteTask.execute(fullPath);
            } else {
                // Physical file doesn't exist, just delete it from the cache.
                cacheMap.setAvailable(fromUri, false);
                // With no file on disk, the entry is updated at once and no DELETED broadcast is
                // sent.
                cacheMap.setState(fromUri, CacheItem.Status.READY);
            }
        }
        return true;
    }
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Handles downloader broadcasts for DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR. A
     * broadcast is applied to cacheMap when it was tagged with the current cache's name or when
     * the current map already holds the URI. A DOWNLOADED broadcast tagged with another cache is
     * also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFilename = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.AUDIO_CACHE_FILENAME");
            boolean bCurrentCache = (cacheFilename != null && cacheFilename.equals(currentCacheName));

            if("com.jalmeza.twice.moreandmore.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (bCurrentCache || cacheMap.containsKey(fromUri))) {
                    String toPath = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.Status.DOWNLOADING);
                    // Re-adding keeps the URI pending even if the set was dropped after the
                    // request was sent, so the completion handler still counts it down.
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if("com.jalmeza.twice.moreandmore.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(bCurrentCache || cacheMap.containsKey(fromUri)) {
                        // Update the cache map that holds this item.
                        String toPath = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.TO_PATH");
                        cacheMap.setAvailable(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.Status.DOWNLOADED);

                        // Autoplay fires only if the request carried both the flag and a
                        // PendingIntent; a cancelled PendingIntent is ignored.
                        if(intent.getBooleanExtra("com.jalmeza.twice.moreandmore.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalmeza.twice.moreandmore.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch(PendingIntent.CanceledException ex) {
                                    // intent might be cancelled. no big deal.
                                }
                            }
                        }

                        // Computed before the URI is removed, because isPending would be false
                        // afterwards. For example, with two downloads running, the first
                        // DOWNLOADED lowers activeDownloads from 2 to 1 and keeps the
                        // notification. The second lowers it to 0, then saves if anything changed
                        // and removes the notification.
                        boolean bIsPending = (bCurrentCache || isPending(fromUri));
                        if(pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if(pendingUrls.isEmpty())
                                pendingUrls = null; // avoid unnecessary object construction
                        }

                        broadcastDownloaded(fromUri, toPath);
                        if(bIsPending) {
                            // Decrement the count of active downloads. If we reach zero, save and shut down.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the current map also held the URI and was updated above. It
                    // needs the cache name, URI and path all to be non-empty.
                    if(!bCurrentCache) {
                        // The download was started for another cache.
                        // Pass the update to the AudioCacheUpdater.
                        String toPath = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {

                            Intent updaterIntent = new Intent("com.jalmeza.twice.moreandmore.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras, the autoplay ones included, are
                            // copied onto the updater request; the cache name, KEY and PATH are
                            // then set explicitly.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.jalmeza.twice.moreandmore.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.jalmeza.twice.moreandmore.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.jalmeza.twice.moreandmore.extra.PATH", toPath);
                            // Started as a foreground service, in the same way as the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.jalmeza.twice.moreandmore.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (bCurrentCache || cacheMap.containsKey(fromUri))) {
                    // Get the progress of the given operation and update the notification.
                    long progressBytes = intent.getLongExtra("com.jalmeza.twice.moreandmore.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.jalmeza.twice.moreandmore.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.TO_PATH");
                    String filename = "";
                    if(toPath != null) {
                        // The name shown is the text after the last slash, or after the last
                        // backslash when there is no slash. For example, /sdcard/Music/song.mp3
                        // shows song.mp3, and a path with neither separator is shown whole.
                        int slashPos = toPath.lastIndexOf('/');
                        if (slashPos < 0)
                            slashPos = toPath.lastIndexOf('\\');
                        filename = (slashPos >= 0 ? toPath.substring(slashPos + 1) : toPath);
                    }

                    // setProgress takes the maximum first and then the current value, both cast to
                    // int. When the extras are missing, both counts default to 0.
                    Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                    // Posted under the foreground notification's id, so it updates that
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.jalmeza.twice.moreandmore.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.FROM_URI");
                // If process was started when this was the default cache, but now it's not anymore, then ignore this broadcast.
                if (fromUri != null && fromUri.length() > 0 && (bCurrentCache || cacheMap.containsKey(fromUri))) {
                    // Unlike DOWNLOADED, a CANCELLED or ERROR result is not passed on to
                    // AudioCacheUpdater.
                    cacheMap.setState(fromUri, CacheItem.Status.CANCELLED);
                    // Computed before the URI is removed, as in DOWNLOADED. The count drops only
                    // for downloads this service still tracks or that belong to the current cache.
                    boolean bIsPending = (bCurrentCache || isPending(fromUri));
                    if(bIsPending) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if(pendingUrls.isEmpty())
                                pendingUrls = null; // avoid unnecessary object construction
                        }

                        // Decrement the count of active downloads. If we reach zero, save and shut down.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // Save data, remove notification and stop the service
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.jalmeza.twice.moreandmore.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.FROM_URI");
                // If process was started when this was the default cache, but now it's not anymore, then ignore this broadcast.
                if (fromUri != null && fromUri.length() > 0 && (bCurrentCache || cacheMap.containsKey(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        // The error message is passed on as the file extra.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.jalmeza.twice.moreandmore.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.jalmeza.twice.moreandmore.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else
                        broadcastError();

                    boolean bIsPending = (bCurrentCache || isPending(fromUri));
                    if(bIsPending) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if(pendingUrls.isEmpty())
                                pendingUrls = null; // avoid unnecessary object construction
                        }

                        // Decrement the count of active downloads. If we reach zero, save and shut down.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * External listener that receives each status change after it is broadcast. Only one is held
     * at a time; each call replaces it, and passing null removes it.
     */
    private AudioCacheApi.StatusListener statusListener;
    public final void setStatusListener(AudioCacheApi.StatusListener listener) {
        statusListener = listener;
    }

    /**
     * Installed as the listener of every map the service makes current. Stamping lastUpdateTime
     * here is what makes hasUnsavedChanges true after any item changes state.
     */
    private AudioCacheApi.StatusListener statusChangeHandler = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.Status status) {
            lastUpdateTime = System.currentTimeMillis();

            broadcastStatusChange(file, status);
            // publish event to listeners of the status listener.
            if(statusListener != null)
                statusListener.onStatusChanged(file, status);
        }
    };

    /**
     * Set in onCreate. Every broadcast from this service goes through it, so broadcasts stay
     * inside the app's process and reach only receivers registered with the same instance.
     */
    LocalBroadcastManager broadcastManager;

    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jalmeza.twice.moreandmore.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalmeza.twice.moreandmore.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Shared by save and load cancellation; the FILENAME extra tells which file was affected.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jalmeza.twice.moreandmore.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalmeza.twice.moreandmore.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        // Registers one receiver per helper service, each only if it is not already present, and
        // resets the save and load names to empty.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and is not in the support library
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance shows the notification without sound. Together with the settings
            // below, it is kept off the lock screen and shown without a badge, lights or
            // vibration.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map, or the shared NULL_CACHE placeholder, is replaced first, so setting the
        // listener below never modifies the shared placeholder.
        if(cacheMap == null || cacheMap == AudioCacheMap.NULL_CACHE)
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        cacheMap.listener = statusChangeHandler;

        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalmeza.twice.moreandmore.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.jalmeza.twice.moreandmore.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.jalmeza.twice.moreandmore.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.jalmeza.twice.moreandmore.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.jalmeza.twice.moreandmore.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalmeza.twice.moreandmore.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.jalmeza.twice.moreandmore.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.jalmeza.twice.moreandmore.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Reset here so the saver and loader receivers compare broadcast names against an
            // empty name rather than null until a save or load starts.
            savingFilename = "";
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalmeza.twice.moreandmore.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.jalmeza.twice.moreandmore.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.jalmeza.twice.moreandmore.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.jalmeza.twice.moreandmore.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalmeza.twice.moreandmore.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.jalmeza.twice.moreandmore.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.jalmeza.twice.moreandmore.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }
    /**
     * Finishes downloads that were handed to AudioCacheUpdater. A SAVED result always produces a
     * DOWNLOADED broadcast and fires any autoplay intent, but the active count drops only when the
     * URI is still pending here. CANCELLED and ERROR results only adjust the pending set and the
     * count, and send nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalmeza.twice.moreandmore.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                String toPath = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.PATH");

                if (intent.getBooleanExtra("com.jalmeza.twice.moreandmore.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalmeza.twice.moreandmore.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                            // intent might be cancelled. no big deal.
                        }
                    }
                }

                // For example, a download started for the current cache finishes after a switch to
                // a cache whose map lacks the URI. It is still pending, so its completion here
                // lowers the count; a URI that is not pending only gets the broadcast.
                if (isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null; // avoid unnecessary object construction
                    }

                    broadcastDownloaded(fromUri, toPath);
                    // Decrement the count of active downloads. If we reach zero, save and shut down.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.jalmeza.twice.moreandmore.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                boolean bIsPending = isPending(fromUri);
                if (bIsPending) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null; // avoid unnecessary object construction
                    }

                    // Decrement the count of active downloads. If we reach zero, save and shut down.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        // Save data, remove notification and stop the service
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.jalmeza.twice.moreandmore.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                boolean bIsPending = isPending(fromUri);
                if (bIsPending) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null; // avoid unnecessary object construction
                    }

                    // Decrement the count of active downloads. If we reach zero, save and shut down.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Acts only on broadcasts for the name in savingFilename, so results from an earlier save that
     * was replaced by another are dropped. Every outcome clears savingFilename and then starts any
     * parked load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.jalmeza.twice.moreandmore.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFilename)) {
                    // The start of the save, so changes made while it ran still count as unsaved.
                    lastSaveTime = saveStartTime;
                    // broadcast a saved message.
                    broadcastSaved(fileName);
                    // Cleared before the parked load starts; otherwise loadCache would park the
                    // load again while its name still matched savingFilename.
                    savingFilename = "";

                    if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        // loadCache also clears this when it starts the load. Clearing it here as
                        // well covers the case where loadCache returns early because that file is
                        // already loading.
                        pendingLoadFilename = "";
                    }
                }

            } else if("com.jalmeza.twice.moreandmore.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // report to listeners that the request was cancelled.
                String fileName = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFilename)) {
                    broadcastCancelled(fileName);
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if("com.jalmeza.twice.moreandmore.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Applies loader results. A plain load is applied only if its name is still the current cache,
     * so a load overtaken by a switch to another cache is not applied. A merge load is folded into
     * the current map for any name other than the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.jalmeza.twice.moreandmore.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.FILENAME");

                if(fileName != null && fileName.length() > 0) {
                    // If this was initiated from a cache merge, merge the loaded cache into the
                    // current one and delete the loaded cache.
                    if(intent.getBooleanExtra("com.jalmeza.twice.moreandmore.extra.MERGE_AND_DELETE", false)) {
                        if(mergeCache(fileName)) {
                            // Stamped so the merged map counts as changed and is written under the
                            // current name by the next save.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentCacheName)) {
                        // Set the current cache to this one.
                        selectCache(fileName, true);

                        if (fileName.equals(pendingLoadFilename))
                            pendingLoadFilename = "";

                        // Stamped after selectCache so the adopted map counts as changed for the
                        // next saveIfChanged. loadingFilename is cleared only on this path.
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFilename = "";
                    }
                }
            } else if("com.jalmeza.twice.moreandmore.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFilename)) {
                    // pass this same cancelled notification to listeners of this service
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
            } else if("com.jalmeza.twice.moreandmore.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // When merging, record that the file was not found.
                // Otherwise report an error if this is the file being loaded.
                String fileName = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.FILENAME");
                if(intent.getBooleanExtra("com.jalmeza.twice.moreandmore.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if("com.jalmeza.twice.moreandmore.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Only report errors for the file being loaded, and not when merging.
                String fileName = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.FILENAME");
                if(!intent.getBooleanExtra("com.jalmeza.twice.moreandmore.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Unregisters every receiver first, so no helper result arrives after the map is dropped.
        // savingFilename is cleared before saveIfChanged, so the final save starts even while a
        // save of the same name is running. That save must also run while cacheMap is still set,
        // because startSaver returns on a null map. The registry entries are left in place.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if(cacheMap != null) {
            cacheMap.listener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches client action intents; START and SET_ITEM do nothing beyond starting the
        // service if it was not running. Every path returns START_NOT_STICKY, so the system does
        // not recreate the service after killing it unless new start requests are pending.
        String action = intent.getAction();

        if(action.equals("com.jalmeza.twice.moreandmore.AudioCache.action.START")) {
            // Nothing to do.
        }

        // Request to save changes to disk.
        else if(action.equals("com.jalmeza.twice.moreandmore.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentCacheName. That name is still empty
            // before any cache is selected, and then startSaver does nothing.
            String fileName = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.FILENAME");
            if(fileName == null || fileName.length() == 0)
                fileName = currentCacheName;

            // Save, unless only changed caches are to be saved and nothing has changed.
            if(!intent.getBooleanExtra("com.jalmeza.twice.moreandmore.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveCache(fileName);
        }

        // Request to load the cache from disk into memory.
        else if(action.equals("com.jalmeza.twice.moreandmore.AudioCache.action.LOAD_CACHE")) {
            // loadCache ignores an empty name, so this does nothing before a cache has been
            // selected.
            String fileName = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.FILENAME");
            if(fileName == null || fileName.length() == 0)
                fileName = currentCacheName;
            loadCache(fileName);
        }

        else if(action.equals("com.jalmeza.twice.moreandmore.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        }

        // Start downloading a file
        else if(action.equals("com.jalmeza.twice.moreandmore.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.FROM_URI");
            boolean bOverwrite = intent.getBooleanExtra("com.jalmeza.twice.moreandmore.extra.OVERWRITE", false);
            boolean bAutoPlay = intent.getBooleanExtra("com.jalmeza.twice.moreandmore.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalmeza.twice.moreandmore.extra.AUTOPLAY_INTENT");
            // Follows the same path as a call through the binder, but the boolean result is not
            // reported back to the sender.
            startDownload(fromUri, bOverwrite, bAutoPlay, autoplayIntent);
        }
        else if (action.equals("com.jalmeza.twice.moreandmore.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // Don't restart the service if it is killed.
        return START_NOT_STICKY;
    }

    private void broadcastSaved(String cacheFilename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jalmeza.twice.moreandmore.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalmeza.twice.moreandmore.extra.FILENAME", cacheFilename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries the status as its enum constant name, so receivers can turn it back into a value
     * with CacheItem.Status.valueOf.
     */
    private void broadcastStatusChange(String fileName, CacheItem.Status status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jalmeza.twice.moreandmore.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalmeza.twice.moreandmore.extra.STATUS", status.name());
        broadcast.putExtra("com.jalmeza.twice.moreandmore.extra.FILE", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jalmeza.twice.moreandmore.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalmeza.twice.moreandmore.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.jalmeza.twice.moreandmore.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jalmeza.twice.moreandmore.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalmeza.twice.moreandmore.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.jalmeza.twice.moreandmore.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jalmeza.twice.moreandmore.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalmeza.twice.moreandmore.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.jalmeza.twice.moreandmore.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jalmeza.twice.moreandmore.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalmeza.twice.moreandmore.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.jalmeza.twice.moreandmore.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Carries an empty FILE extra and no message, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jalmeza.twice.moreandmore.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalmeza.twice.moreandmore.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastErrorMessage(String fileName, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jalmeza.twice.moreandmore.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalmeza.twice.moreandmore.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.jalmeza.twice.moreandmore.extra.FILE", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Return a binder holding this instance so clients can call public methods.
        return new ServiceBinder<>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Allow clients to rebind
        return true;
    }

    /// AudioCache API Implementation
    public final boolean isCached(String fromUri) {
        // Each API method from here on reads or changes cacheMap and falls back to false, an empty
        // string or CacheItem.getEmpty() once onDestroy has set cacheMap to null. The setters then
        // do nothing.
        return cacheMap != null ? cacheMap.isCached(fromUri) : false;
    }
    public final boolean hasEntry(String fromUri) {
        return cacheMap != null ? cacheMap.containsKey(fromUri) : false;
    }
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }
    public final String getItemPath(String fromUri) {
        return cacheMap != null ? cacheMap.getPath(fromUri) : "";
    }
    public final String getItemFileName(String fromUri) {
        return cacheMap != null ? cacheMap.getFileName(fromUri) : "";
    }
    public final CacheItem getItem(String fromUri) {
        return cacheMap != null ? cacheMap.get(fromUri) : CacheItem.getEmpty();
    }

    public final void setItemState(String fromUri, CacheItem.Status status) {
        if(cacheMap != null)
            cacheMap.setState(fromUri, status);
    }
    public final void setItemStateAt(String path, int position, CacheItem.Status status) {
        if(cacheMap != null)
            cacheMap.setStateAt(path, position, status);
    }
    public final void setItemSize(String fileName, int size) {
        if(cacheMap != null)
            cacheMap.setSize(fileName, size);
    }
    public final void setItemAvailable(String path, boolean bAvailable) {
        if(cacheMap != null)
            cacheMap.setAvailable(path, bAvailable);
    }
}
