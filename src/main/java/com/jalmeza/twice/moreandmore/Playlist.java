package com.jalmeza.twice.moreandmore;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// A playlist: its tracks and where the listener is in them. Made from a PlaylistLoader that has
// read one from a file, or by a PlaylistExpander from string arrays.
public class Playlist {
    /**
     * Immutable; one entry of a playlist's track list.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public final String id;
    public final String title;
    // Indexes of the tracks selected for playback, and the order in which they play.
    public final int[] trackSelection;
    public final int[] trackOrder;
    public final int currentTrack;
    // Milliseconds into the current track.
    public final long playbackPosition;
    public final List<Track> tracks;

    private Playlist(String id, String title, int[] trackSelection, int[] trackOrder,
                     int currentTrack, long playbackPosition, List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.trackSelection = trackSelection;
        this.trackOrder = trackOrder;
        this.currentTrack = currentTrack;
        this.playbackPosition = playbackPosition;
        // Wrapped, not copied, and the arrays are kept as given; each caller passes a list it no
        // longer changes.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    // The playlist that loader has read.
    public Playlist(PlaylistLoader loader, Context context) {
        // Needs a loader that has loaded a playlist or was made with one. The playlist's fields,
        // its track list included, are shared.
        this(loader.playlist.id, loader.playlist.title, loader.playlist.trackSelection,
                loader.playlist.trackOrder, loader.playlist.currentTrack,
                loader.playlist.playbackPosition, loader.playlist.tracks);
    }

    /**
     * For example, {2, 0, 1} becomes [2,0,1]; fromJson reverses it.
     */
    private static JSONArray toJson(int[] values) {
        JSONArray array = new JSONArray();
        for(int value : values)
            array.put(value);
        return array;
    }

    private static int[] fromJson(JSONArray array) throws JSONException {
        int[] values = new int[array.length()];
        for(int i = 0; i < values.length; i++)
            values[i] = array.getInt(i);
        return values;
    }

    /**
     * Reads a playlist from the app's files, or saves one there with the time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile, so a CANCELLED set on another thread is seen by load, which keeps it.
         */
        public volatile LoadState state = LoadState.PENDING;
        // When the playlist was saved, in milliseconds since the epoch.
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when it can't be
         * read; content that is no playlist leaves the state FAILED.
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try(InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                for(int count; (count = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, count);
            } catch(IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            try {
                // Expected shape, as save writes it: {"timestamp": ms, "playlist": {"id", "title",
                // "trackSelection", "trackOrder", "currentTrack", "playbackPosition", "tracks":
                // [...]}}.
                JSONObject file = new JSONObject(bytes.toString("UTF-8"));
                JSONObject object = file.getJSONObject("playlist");
                JSONArray array = object.getJSONArray("tracks");
                List<Track> tracks = new ArrayList<>();
                for(int i = 0; i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("trackType")));
                }
                playlist = new Playlist(object.getString("id"), object.getString("title"),
                        fromJson(object.getJSONArray("trackSelection")), fromJson(object.getJSONArray("trackOrder")),
                        object.getInt("currentTrack"), object.getLong("playbackPosition"), tracks);
                timestamp = file.getLong("timestamp");
            } catch(JSONException e) {
                // Returns without throwing; only the state tells the caller that the content was
                // no playlist.
                state = LoadState.FAILED;
                return;
            }
            // A cancel that arrived while reading stands.
            if(state == LoadState.RUNNING)
                state = LoadState.DONE;
        }

        // Writes the playlist that this loader was made with, and the time.
        public void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            try(OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                // Needs a playlist, either from the constructor or from an earlier successful
                // load.
                for(Track track : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                JSONObject object = new JSONObject()
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("trackSelection", toJson(playlist.trackSelection))
                        .put("trackOrder", toJson(playlist.trackOrder))
                        .put("currentTrack", playlist.currentTrack)
                        .put("playbackPosition", playlist.playbackPosition)
                        .put("tracks", tracks);
                // Taken just before the write, so it is the save time that load reads back.
                timestamp = System.currentTimeMillis();
                JSONObject file = new JSONObject().put("timestamp", timestamp).put("playlist", object);
                out.write(file.toString().getBytes(StandardCharsets.UTF_8));
            } catch(JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            state = LoadState.DONE;
        }
    }

    /**
     * Builds a playlist of the given id and title from arrays of track fields; the place in the
     * playlist is carried in the four public fields.
     */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        public volatile ExpandState state = ExpandState.PENDING;
        /**
         * Empty until a caller sets them; build passes the arrays on as they are.
         */
        public int[] trackSelection = new int[0];
        public int[] trackOrder = new int[0];
        public int currentTrack;
        public long playbackPosition;
        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        // One track for each file; a field missing from a shorter array is empty.
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpandState.RUNNING;
            // A cancel stops the loop between tracks, and the tracks already added stay. For
            // example, 3 files and 2 titles give a third track with an empty title.
            for(int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "", i < trackTypes.length ? trackTypes[i] : ""));
            }
            return this;
        }

        public Playlist build() {
            // A cancelled expander keeps CANCELLED but still returns the tracks added so far.
            if(state != ExpandState.CANCELLED)
                state = ExpandState.DONE;
            // The track list is copied, so later addTracks calls don't reach a built playlist.
            return new Playlist(id, title, trackSelection, trackOrder, currentTrack, playbackPosition, new ArrayList<>(tracks));
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
