/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a LoadStatus both in
 * a volatile field and in private shared preferences, so other components can check progress
 * through the static readStatus helpers without holding the service. A loaded or expanded playlist
 * becomes the static current playlist, and expand and save both work on that playlist, so a load
 * has to succeed before either. Cancel requests are handled in onStartCommand on the main thread,
 * before they reach the queue. There they flag the loader and expander, and the worker checks
 * those flags after each step.
 */
package com.jalmeza.twice.moreandmore;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * writes it; broadcastError copies its name into each error intent.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Replaced on every load and every save, so it always refers to the latest file operation;
     * cancel and onDestroy mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request in onStartCommand; the worker checks it after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate, which runs before any intent is handled, so every broadcast method can
     * use it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static so the current playlist is shared across service instances and with other callers
     * through the static getter and setter; a load or expand replaces it only when it succeeds.
     */
    private static Playlist currentPlaylist;

    public PlaylistManager() {
        // The name given to super is used for the worker thread that runs onHandleIntent.
        super("PlaylistManager");
    }

    /**
     * Factory method to make the desired intent for loading a playlist.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName){
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check runs
        // only when maxAge is above zero. A load intent built without this extra falls back to one
        // day instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getPrefix() {
        return "com.jalmeza.twice.moreandmore.Audioplayer_1591096132_4adb6cc2a8.PlaylistManager.";
    }
    private static final String PREFS_NAME = "com.jalmeza.twice.moreandmore.Audioplayer_1591096132_4adb6cc2a8.PlaylistManager";

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // An empty or missing file name is reported as ERROR_LOADING without any attempt
                // to read a file.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAge);

                // Cancellation is checked after loading because a cancel can arrive on the main
                // thread while load() is running. Any of the three signals discards the result,
                // even when the load itself succeeded.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FILENAME, fileName);
                    // The playlist is made current before the broadcast goes out, so a receiver
                    // that reacts to PLAYLIST_LOADED can already get it from getCurrentPlaylist.
                    PlaylistManager.setCurrentPlaylist(playlist);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(localIntent);
                } else {
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status set inside loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING)
                    // so receivers can tell why loading failed.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(localIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion adds the tracks from string array resources to the current playlist.
                // The intent carries the resource ids, and an id defaults to 0 when its extra is
                // missing.
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The id is kept in a local so the error broadcasts after expansion still name
                    // the playlist that was being expanded.
                    String playlistId = playlist.id;
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing file name passes this check, because "".equals(null) is false.
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean alsoSavePlaylist = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            // The selection, order, current track and playback position are copied
                            // from the current playlist, so the expanded playlist keeps the
                            // listener's place.
                            playlistExpander.trackSelection = playlist.trackSelection;
                            playlistExpander.trackOrder = playlist.trackOrder;
                            playlistExpander.currentTrack = playlist.currentTrack;
                            playlistExpander.playbackPosition = playlist.playbackPosition;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Checked after the build because a cancel on the main thread can call
                    // cancel() on the expander while addTracks is running; the partly built result
                    // is then dropped.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService is told about the expanded playlist, which becomes current
                        // right after.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(localIntent);
                        if (alsoSavePlaylist) {
                            // Saving runs after the EXPANDED broadcast, so receivers see the
                            // expansion first. It then moves the status on to SAVING and then
                            // SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expanding with no current playlist fails at once and sends an error with
                    // neither a file name nor a playlist id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                Playlist playlist = PlaylistManager.getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing file name is handled inside savePlaylist,
                // which reports ERROR_SAVING.
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private static final String ACTION_LOAD = "com.jalmeza.twice.moreandmore.Audioplayer_1591096132_4adb6cc2a8.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.jalmeza.twice.moreandmore.Audioplayer_1591096132_4adb6cc2a8.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.jalmeza.twice.moreandmore.Audioplayer_1591096132_4adb6cc2a8.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.jalmeza.twice.moreandmore.Audioplayer_1591096132_4adb6cc2a8.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.jalmeza.twice.moreandmore.Audioplayer_1591096132_4adb6cc2a8.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.jalmeza.twice.moreandmore.Audioplayer_1591096132_4adb6cc2a8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.jalmeza.twice.moreandmore.Audioplayer_1591096132_4adb6cc2a8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.jalmeza.twice.moreandmore.Audioplayer_1591096132_4adb6cc2a8.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.jalmeza.twice.moreandmore.Audioplayer_1591096132_4adb6cc2a8.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.jalmeza.twice.moreandmore.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.jalmeza.twice.moreandmore.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.jalmeza.twice.moreandmore.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.jalmeza.twice.moreandmore.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalmeza.twice.moreandmore.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalmeza.twice.moreandmore.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.jalmeza.twice.moreandmore.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalmeza.twice.moreandmore.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.jalmeza.twice.moreandmore.PlaylistManager.extra.STATUS";

    /**
     * Reads the status that setStatus stores, so it also works from components that never see the
     * service instance. UNKNOWN is returned when nothing has been stored yet.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus storedStatus = LoadStatus.UNKNOWN;
        String key = "STATUS";
        SharedPreferences sp = contextWrapper.getSharedPreferences(PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(key)) {
            String storedName = sp.getString(key, LoadStatus.UNKNOWN.name());
            storedStatus = LoadStatus.valueOf(storedName);
        }
        return storedStatus;
    }

    /**
     * commit() writes synchronously on the calling thread, so the status can be read by readStatus
     * as soon as this returns.
     */
    private void putStatus(String key, LoadStatus newStatus) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, newStatus.name());
                spe.commit();
            }
        }
    }

    /**
     * The field and the stored preference are always updated together, so broadcasts and
     * readStatus report the same status.
     */
    private void setStatus(LoadStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    /**
     * Returns null on cancel, failure, staleness or a missing file, and the status it sets tells
     * these apart. A cancelled load leaves the status at LOADING, and the caller then turns it
     * into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before load() runs, so time spent reading the file does not add to
            // the playlist's age.
            long now = System.currentTimeMillis();
            fileLoader.load(this, fileName);
            if (fileLoader.isCancelled() || (fileLoader.state == Playlist.PlaylistLoader.LoadState.FAILED)) {
                if (fileLoader.state == Playlist.PlaylistLoader.LoadState.FAILED)
                    setStatus(LoadStatus.ERROR_LOADING);
                return null;
            }
            long age = now - fileLoader.timestamp;
            // For example, maxAge of one day (86,400,000 ms) and a file saved two days earlier
            // gives an age of 172,800,000 ms, which is STALE. A timestamp later than now gives a
            // negative age, which is also treated as STALE.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(LoadStatus.STALE);
                return null;
            }
            playlist = new Playlist(fileLoader, this);
            setStatus(LoadStatus.FRESH);
            // AudioService is notified here, before the caller checks for cancellation.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * A successful save returns early. A null playlist, an empty or null name, or an IOException
     * each fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(LoadStatus.SAVING);
            // Saving replaces fileLoader; onDestroy skips cancelling it while the status is
            // SAVING.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            try {
                fileLoader.save(this, fileName);
                setStatus(LoadStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastSaved(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * The status name is what tells receivers which stage failed. The file name and playlist id
     * are added only when known, so receivers must allow for either one being absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            localIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist current) {
        PlaylistManager.currentPlaylist = current;
    }

    /**
     * These checks read the stored status rather than the field, so they can be called without a
     * reference to a running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistManager.readStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = PlaylistManager.readStatus(contextWrapper);
        return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = PlaylistManager.readStatus(contextWrapper);
        return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled when the service is torn
        // down, unless a save is in progress.
        if (status != LoadStatus.SAVING && fileLoader != null
                && (fileLoader.state == Playlist.PlaylistLoader.LoadState.PENDING
                || fileLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
            fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before super queues the intent, so it can flag work
            // that the worker is running now. The queued cancel intent then does nothing in
            // onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() ends the service once its queue is done, and onDestroy then cancels
                // any loader or expander that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
