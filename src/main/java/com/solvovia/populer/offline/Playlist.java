package com.solvovia.populer.offline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen with a current track, played in order or shuffled, repeated or not.
 * PlaylistBuilder makes one from a screen's resource arrays, expanding playlist files into their
 * tracks; PlaylistLoader saves and loads one as JSON in app storage.
 */
public class Playlist {
    enum PlaylistSource { AUTOMATIC }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * MANUAL is a person's "next"; AUTOMATIC follows a finished track, so it repeats one track
     * when asked and stops after the last one unless all tracks repeat.
     */
    enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * Kept for the builders that the playlist managers make without a context: expansion reads
     * playlist files from the assets.
     */
    private static Context appContext;

    String id;
    String name;
    /** Asset folder that asset tracks and playlist files are relative to. */
    String folder;
    PlaylistSource source;
    String className;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Options carried over when a playlist is expanded or saved. */
    boolean autoId;
    boolean iterateMode;
    boolean shuffleIterate;
    boolean consume;

    private final List<AudioItem> items;
    /** Track indexes in shuffled order; followed only in SHUFFLE mode. */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means no current track. Every write keeps this either -1 or a valid track index.
     */
    private int currentIndex = -1;

    /**
     * Keeps the given list itself. order starts as 0, 1, …, n-1, so an unshuffled SHUFFLE plays
     * tracks in SEQUENTIAL order.
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /**
     * True when the arrays hold an entry that is a playlist file, to be expanded into its tracks.
     */
    static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        // Builders made with PlaylistBuilder(id, name) read assets through this, so a
        // context-taking call must run before their build().
        appContext = context.getApplicationContext();
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        // Stops at the shorter array, so extra entries in either are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // An entry with an empty file name does not count.
            if (AudioItem.Type.fromWord(types[i]) == AudioItem.Type.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before two playlists are compared. Playlists keep no comparison state, so there is
     * nothing to prepare.
     */
    static void beginComparison() {
    }

    /**
     * Same playlist: the same id, whatever its tracks and state.
     */
    boolean isSameAs(Playlist other) {
        // A null id matches nothing, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The very same playlist object.
     */
    boolean matches(Object other) {
        return this == other;
    }

    /**
     * Same tracks in the same playing order.
     */
    boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Compares by playing order, so one track list under two different shuffles differs.
            if (!getItem(playOrder(i)).isSameTrack(other.getItem(other.playOrder(i)))) {
                return false;
            }
        }
        return true;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri argument finds nothing.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range leaves no current track.
     */
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        return currentIndex != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track in playing order. After the last track a manual step and
     * ALL_TRACKS start over; an automatic step with repeat OFF leaves no current track.
     */
    void next(AdvanceType advanceType) {
        // With no current track, ONE_TRACK does not hold an automatic step, so playback can start.
        if (items.isEmpty()
                || (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)) {
            return;
        }
        // With no current track, positionOf gives -1 in both modes, so this starts at position 0.
        int position = positionOf(currentIndex) + 1;
        if (position < items.size()) {
            // For example, in SHUFFLE with order [2, 0, 1] and current track 0: position 1 + 1 =
            // 2, so the next track is 1.
            currentIndex = playOrder(position);
        } else if (advanceType == AdvanceType.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder(0);
        } else {
            currentIndex = -1;
        }
    }

    /**
     * Moves to the previous track in playing order; before the first comes the last.
     */
    void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = positionOf(currentIndex) - 1;
        // From position 0, or from no current track (-1 - 1 = -2), this wraps to the last
        // position.
        currentIndex = playOrder(position >= 0 ? position : items.size() - 1);
    }

    /**
     * Deals a new playing order; the current track stays current.
     */
    void shuffle() {
        // Only order moves. currentIndex is a track index, so next() continues from wherever that
        // track lands.
        Collections.shuffle(order);
    }

    private int playOrder(int position) {
        // In SEQUENTIAL a position is the track index itself, and order is ignored.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    private int positionOf(int index) {
        // Gives -1 for -1 in both modes.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    /**
     * Collects tracks and settings, then makes the playlist. Playlist-file entries are expanded
     * into their tracks, so build() may read files; another thread may cancel it meanwhile.
     */
    static class PlaylistBuilder {
        private enum State { PENDING, RUNNING, CANCELLED, DONE }

        String id;
        String name;
        PlaylistSource source;
        String className;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        boolean autoId;
        boolean iterateMode;
        boolean shuffleIterate;
        boolean consume;

        private final List<AudioItem> entries = new ArrayList<AudioItem>();
        /**
         * volatile because cancel() is called from another thread while build() runs.
         */
        private volatile State state = State.PENDING;

        PlaylistBuilder(Context context) {
            // Sets the shared context that build() opens assets through.
            appContext = context.getApplicationContext();
        }

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                // Counts come from files; a shorter titles, descriptions or types array throws
                // ArrayIndexOutOfBoundsException.
                entries.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromWord(types[i])));
            }
            return this;
        }

        /**
         * Returns null when cancelled or when a playlist file can't be read.
         */
        Playlist build() {
            // A builder cancelled before it starts never reads anything.
            if (isCancelled()) {
                return null;
            }
            state = State.RUNNING;
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            try {
                for (AudioItem entry : entries) {
                    // Checked once per entry; a playlist file already being read is finished
                    // first.
                    if (isCancelled()) {
                        return null;
                    }
                    if (entry.type == AudioItem.Type.PLAYLIST) {
                        // Playlist files sit in the asset folder named by id. readPlaylistFile
                        // closes the stream.
                        tracks.addAll(readPlaylistFile(appContext.getAssets().open(id + "/" + entry.uri)));
                    } else {
                        tracks.add(entry);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            Playlist playlist = new Playlist(tracks);
            playlist.id = id;
            playlist.name = name;
            // Entry paths are relative to the id folder, so folder is the id.
            playlist.folder = id;
            playlist.source = source;
            playlist.className = className;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.autoId = autoId;
            playlist.iterateMode = iterateMode;
            playlist.shuffleIterate = shuffleIterate;
            playlist.consume = consume;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Shuffled here because the constructor's order is ascending.
                playlist.shuffle();
            }
            // A cancel during these last steps stays CANCELLED, yet the playlist is still
            // returned.
            if (!isCancelled()) {
                state = State.DONE;
            }
            return playlist;
        }

        /**
         * Reads an extended M3U file: "#EXTINF:seconds,Title" names the entry that follows.
         * Entries are web addresses, absolute file paths, or files in the playlist's folder.
         */
        private static List<AudioItem> readPlaylistFile(InputStream in) throws IOException {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String title = "";
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is the text after the first comma: "#EXTINF:215,My Song" gives
                        // "My Song". With no comma, indexOf gives -1 and the whole line is kept.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        AudioItem.Type type = line.startsWith("http://") || line.startsWith("https://")
                                ? AudioItem.Type.URL
                                : line.startsWith("/") ? AudioItem.Type.FILE : AudioItem.Type.ASSET;
                        tracks.add(new AudioItem(line, title, "", type));
                        // A title names only the entry right after it.
                        title = "";
                    }
                }
            }
            return tracks;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in app storage, stamped with the time it
     * was saved.
     */
    static class PlaylistLoader {
        enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Written from the main thread to cancel a load. */
        volatile LoadState state = LoadState.PENDING;
        /** When the loaded or saved playlist was saved, in milliseconds. */
        long timestamp;

        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        boolean isFailed() {
            return state == LoadState.FAILED;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when nothing was saved under the name. A file that isn't a
         * saved playlist leaves the loader failed.
         */
        void load(Context context, String filename) throws IOException {
            // A load cancelled before it starts reads nothing and keeps playlist as it was.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (FileInputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked after each read of up to 8192 bytes; the chunk just read
                // is dropped.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject saved = new JSONObject(bytes.toString("UTF-8"));
                JSONArray tracks = saved.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.Type.valueOf(track.getString("type")));
                    // The null fallback keeps missing tags null, whereas optString without one
                    // turns a missing title or description into "".
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                playlist = new Playlist(items);
                playlist.id = saved.getString("id");
                playlist.name = saved.optString("name", null);
                playlist.folder = saved.optString("folder", null);
                playlist.className = saved.optString("className", null);
                // source is optional, as save() drops the key when it is null.
                if (saved.has("source")) {
                    playlist.source = PlaylistSource.valueOf(saved.getString("source"));
                }
                playlist.repeatMode = RepeatMode.valueOf(saved.getString("repeatMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(saved.getString("shuffleMode"));
                playlist.autoId = saved.getBoolean("autoId");
                playlist.iterateMode = saved.getBoolean("iterateMode");
                playlist.shuffleIterate = saved.getBoolean("shuffleIterate");
                playlist.consume = saved.getBoolean("consume");
                // An out-of-range saved index leaves no current track.
                playlist.setCurrentIndex(saved.getInt("currentIndex"));
                if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                    // The saved order is not kept: each load deals a new shuffle, with the current
                    // track unchanged.
                    playlist.shuffle();
                }
                // The time the file was saved, not the time it was loaded.
                timestamp = saved.getLong("timestamp");
                state = LoadState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
            }
        }

        /**
         * The playlist that load() read.
         */
        Playlist createPlaylist(Context context) {
            // Also sets the shared context for later builders.
            appContext = context.getApplicationContext();
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // Taken before writing, so the stored time is when the save began.
            timestamp = System.currentTimeMillis();
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // In org.json, a null value removes the key, so null tags are not written and
                    // load back as null.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
                }
                JSONObject saved = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("folder", playlist.folder)
                        .put("source", playlist.source != null ? playlist.source.name() : null)
                        .put("className", playlist.className)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("autoId", playlist.autoId).put("iterateMode", playlist.iterateMode)
                        .put("shuffleIterate", playlist.shuffleIterate).put("consume", playlist.consume)
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file with this name.
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                // Rethrown so callers handle one exception type for any failed save.
                throw new IOException(e);
            }
        }
    }
}
