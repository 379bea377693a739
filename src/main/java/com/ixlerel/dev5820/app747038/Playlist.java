/*
 * Holds a list's tracks and a cursor over them. The items never change after construction, while
 * currentIndex and the shuffled order array move under LOCK. next and previous map the current
 * track to its play-order position with positionOf, step that position and map it back with
 * trackAt, and the repeat mode decides what happens past either end. PlaylistExpander collects
 * tracks on a worker and build() copies them into a Playlist. PlaylistLoader turns a Playlist into
 * JSON and back. Both helpers run a small state machine in which CANCELLED, set from another
 * thread, is final.
 */
package com.ixlerel.dev5820.app747038;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A screen's list of tracks. The id tells which list it is (isSameAs), the tracks are its content
 * (matches), and the play order is the tracks' order or, when shuffled, a random one
 * (isIdentical). Lists are built by PlaylistExpander from a screen's four track arrays and kept in
 * the app's files by PlaylistLoader. The screen and AudioService may share one instance, so the
 * moves through it hold the lock of getLock().
 */
public class Playlist {

    /**
     * Only SHUFFLE makes trackAt and positionOf consult order; SEQUENTIAL plays the tracks in
     * index order.
     */
    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * What happens at the end of the play order, and for ONE_TRACK also at the end of a track.
     */
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum LoadMode { AUTOMATIC }

    /**
     * Why next is called: MANUAL for the user's skip, COMPLETED when a track has played to its end.
     */
    enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * One lock shared by every Playlist, not one per instance, so holders of different copies
     * still take turns. The loader's toJson takes it as well.
     */
    private static final Object LOCK = new Object();
    /**
     * Shared by every shuffle, which always runs while LOCK is held.
     */
    private static final Random RANDOM = new Random();
    /**
     * The PlaylistManagers expand on their worker with an expander that gets no Context, so asset
     * playlist files are read through the application context kept here by the expander built on
     * the screen, or by the loader.
     */
    private static volatile Context appContext;

    /**
     * Compared by isSameAs; folderOf derives the asset folder from the part of the id before its
     * last slash.
     */
    String id;
    String name;
    /** The asset folder that the uris of asset tracks are relative to. */
    String folder;
    LoadMode loadMode;
    /**
     * Defaults for a newly built list; a loaded list overwrites them with the saved values.
     */
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /** The class name of the screen the list belongs to. */
    String ownerClassName;
    AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Playlist never adds or removes entries after construction, so size() stays fixed for an
     * instance.
     */
    private final List<AudioItem> items;
    /** -1 only while the list is empty. */
    private int currentIndex;
    /** The track indexes in the order they play while shuffled. */
    private int[] order;

    private Playlist(final List<AudioItem> items) {
        this.items = items;
        // Starts on the first track, or on -1 for an empty list, so that getCurrentItem gives
        // null.
        this.currentIndex = items.isEmpty() ? -1 : 0;
        // order starts as 0..size-1; shuffle() permutes it, and a loaded list takes the saved one.
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Exposes the shared lock so that code outside the class can hold it across several calls.
     */
    static Object getLock() {
        return LOCK;
    }

    /**
     * True when one of the entries of the two arrays is a playlist file to expand.
     */
    static boolean isExpandable(final Context context, final int typesResId, final int filesResId) {
        // Only compares type names and file suffixes; nothing is opened or downloaded.
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesResId);
        final String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter array, so files without a matching type entry are not examined.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (typeOf(types[i], files[i]) == AudioItem.TrackType.M3U) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index outside the list.
     */
    AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Read without the lock. An int read is atomic, but another thread may move the index right
     * after.
     */
    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves the current track as it is.
     */
    void setCurrentIndex(final int index) {
        synchronized (LOCK) {
            if (isValidIndex(index)) {
                currentIndex = index;
            }
        }
    }

    boolean isCurrentIndex(final int index) {
        return index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Uses AudioItem.isSameAs, so with duplicates the first match wins; -1 when there is none.
     */
    int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null uri finds the first track whose uri is
     * null.
     */
    int indexOfUri(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same list, told by its id, whatever tracks each copy holds. False for null.
     */
    boolean isSameAs(final Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * The same list with the same tracks in the same places.
     */
    boolean matches(final Playlist other) {
        // The sizes are compared first, so the loop below can index both lists safely.
        if (!isSameAs(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matching lists that also play in the same order.
     */
    boolean isIdentical(final Playlist other) {
        // playOrder() is null unless the list is shuffled. Two SEQUENTIAL lists therefore compare
        // equal whatever their order arrays hold, while a shuffled list never equals an unshuffled
        // one.
        return matches(other) && Arrays.equals(playOrder(), other.playOrder());
    }

    /**
     * Moves to the next track of the play order. At the end of it, OFF stays and returns false,
     * ONE_TRACK stays on the track, ALL_TRACKS starts again. A COMPLETED track under ONE_TRACK is
     * played again. Without a current track the first of the play order becomes current.
     */
    boolean next(final AdvanceReason reason) {
        synchronized (LOCK) {
            // Translates the track index into its play-order position: under shuffle, order
            // {2,0,1} with currentIndex 0 gives position 1.
            final int position = positionOf(currentIndex);
            if (position == -1) {
                return selectFirst();
            }
            // Checked before stepping, so a finished track under ONE_TRACK keeps its index and
            // plays again. A MANUAL skip under ONE_TRACK still moves on.
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
                return true;
            }
            // Past the last position, the wrap target is position 0. For example, with 3 tracks at
            // position 2 the target is 3, and ALL_TRACKS continues at trackAt(0).
            return step(position + 1, 0);
        }
    }

    /**
     * Moves to the track before in the play order, following the repeat mode at its start as next
     * does at its end.
     */
    boolean previous() {
        synchronized (LOCK) {
            final int position = positionOf(currentIndex);
            if (position == -1) {
                return selectFirst();
            }
            // Before position 0 the target is -1, and ALL_TRACKS wraps to the last position,
            // size-1.
            return step(position - 1, items.size() - 1);
        }
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    void shuffle() {
        synchronized (LOCK) {
            // Fisher-Yates: each slot, from the end down, swaps with a random slot at or before
            // it, which makes every arrangement equally likely.
            for (int i = order.length - 1; i > 0; i--) {
                swap(i, RANDOM.nextInt(i + 1));
            }
            // Then the current track is swapped into position 0, so the playing track stays
            // current and next() walks the rest of the new order. With currentIndex -1 nothing
            // matches, and the order stays fully random.
            for (int i = 0; i < order.length; i++) {
                if (order[i] == currentIndex) {
                    swap(0, i);
                    break;
                }
            }
        }
    }

    private void swap(final int first, final int second) {
        final int index = order[first];
        order[first] = order[second];
        order[second] = index;
    }

    /**
     * Null stands for plain index order, which is why isIdentical ignores the order array while
     * the list is SEQUENTIAL.
     */
    private int[] playOrder() {
        return shuffleMode == ShuffleMode.SHUFFLE ? order : null;
    }

    /**
     * Maps a play-order position to a track index. This is the identity unless shuffled; with
     * order {2,0,1}, position 0 gives track 2.
     */
    private int trackAt(final int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Inverse of trackAt: -1 for an index outside the list, the index itself when not shuffled,
     * and otherwise a linear search of order.
     */
    private int positionOf(final int index) {
        if (!isValidIndex(index) || shuffleMode != ShuffleMode.SHUFFLE) {
            return isValidIndex(index) ? index : -1;
        }
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Runs with LOCK already held by next or previous, and returns false only for an empty list.
     */
    private boolean selectFirst() {
        if (items.isEmpty()) {
            return false;
        }
        currentIndex = trackAt(0);
        return true;
    }

    /**
     * target is a play-order position, and wrapped is where ALL_TRACKS goes when target falls
     * outside the list. Under ONE_TRACK the result is true and under OFF it is false, with
     * currentIndex unchanged in both cases.
     */
    private boolean step(final int target, final int wrapped) {
        if (target >= 0 && target < items.size()) {
            currentIndex = trackAt(target);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = trackAt(wrapped);
            return true;
        }
        return repeatMode == RepeatMode.ONE_TRACK;
    }

    /**
     * "Radio/playlist_1" has the folder "Radio".
     */
    private static String folderOf(final String id) {
        // A null id, an id without a slash and an id whose only slash is its first character all
        // give an empty folder.
        final int slash = id != null ? id.lastIndexOf('/') : -1;
        return slash > 0 ? id.substring(0, slash) : "";
    }

    static String assetPath(final String folder, final String file) {
        // A null or empty folder leaves the file as given, so assets at the root need no prefix.
        return folder == null || folder.length() == 0 ? file : folder + "/" + file;
    }

    private static boolean isUrl(final String file) {
        return file.startsWith("http://") || file.startsWith("https://");
    }

    /**
     * The type named in a track type array. An empty or unknown name is told by the file.
     */
    private static AudioItem.TrackType typeOf(final String type, final String file) {
        for (AudioItem.TrackType value : AudioItem.TrackType.values()) {
            // An explicit type wins: the name is matched ignoring case and surrounding spaces, so
            // " stream " picks STREAM and a .m3u file typed URL is not expanded. A null type is
            // compared as empty.
            if (value.name().equalsIgnoreCase(type != null ? type.trim() : "")) {
                return value;
            }
        }
        // Locale.US keeps the lower-casing independent of the device language.
        if (file.toLowerCase(Locale.US).endsWith(".m3u")) {
            return AudioItem.TrackType.M3U;
        }
        return isUrl(file) ? AudioItem.TrackType.URL : AudioItem.TrackType.ASSET;
    }

    private static String readText(final InputStream stream) throws IOException {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int count;
            // Collects all the bytes first and decodes them once, so a UTF-8 character split
            // across two reads still decodes correctly.
            while ((count = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        } finally {
            // Closes the stream it is given even when reading fails, so callers hand over
            // ownership of it.
            stream.close();
        }
    }

    private static String optString(final JSONObject json, final String key) {
        // isNull is true both for a missing key and for JSON null, so both give null rather than
        // the text "null".
        return json.isNull(key) ? null : json.optString(key);
    }

    private static <E extends Enum<E>> E optEnum(final JSONObject json, final String key, final Class<E> type) {
        final String value = optString(json, key);
        // Enum.valueOf throws IllegalArgumentException for a name the enum lacks. That is not a
        // JSONException, so createPlaylist does not turn it into an IOException.
        return value != null ? Enum.valueOf(type, value) : null;
    }

    /**
     * Saves enum names rather than ordinals, so optEnum can read them back by name.
     */
    private static String nameOf(final Enum<?> value) {
        return value != null ? value.name() : null;
    }

    /**
     * Builds a list from the four parallel track arrays (file, title, description, type). An entry
     * of type M3U is replaced by the tracks its playlist file lists, read from the app's assets
     * (under the folder of the id) or over HTTP. cancel() stops it from another thread.
     */
    static class PlaylistExpander {
        /**
         * PENDING until expand starts, then RUNNING, then DONE or FAILED. CANCELLED can be entered
         * from any state and is never left.
         */
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Applies to connecting and to reading, for each remote playlist file.
         */
        private static final int TIMEOUT_MILLISECONDS = 15000;

        String id;
        String name;
        LoadMode loadMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;

        /**
         * Collects tracks across repeated expand calls; build() copies the list, so a later expand
         * does not change a list already built.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel() is called from another thread while the expand loop reads it.
         */
        private volatile State state = State.PENDING;

        /**
         * For a screen: the list takes the screen's title as its name.
         */
        PlaylistExpander(final Context context) {
            // Keeps the application context rather than the activity in the static field, so the
            // screen is not held by it and later expanders without a context can still read
            // assets.
            appContext = context.getApplicationContext();
            // A context that is not an Activity leaves the name null.
            final CharSequence title = context instanceof Activity ? ((Activity) context).getTitle() : null;
            name = title != null ? title.toString() : null;
        }

        /**
         * Leaves appContext alone, so readAsset depends on a context stored earlier by another
         * expander or by a loader.
         */
        PlaylistExpander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistExpander fromResources(final Context context, final int filesResId, final int titlesResId,
                final int descriptionsResId, final int typesResId) {
            final Resources resources = context.getResources();
            // expand walks files.length entries and indexes the other three arrays with the same
            // i, so each of them must be at least as long as the files array.
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds the tracks of the arrays. A playlist file that cannot be read fails the expansion,
         * and build() then gives null.
         */
        PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
                final String[] types) {
            // A cancelled expander returns at once without adding anything.
            if (moveTo(State.RUNNING)) {
                try {
                    // The state is read again before each entry, so a cancel() part-way stops
                    // before the next entry, and the tracks already added stay.
                    for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                        final AudioItem.TrackType type = typeOf(types[i], files[i]);
                        if (type == AudioItem.TrackType.M3U) {
                            addPlaylistFile(files[i], descriptions[i]);
                        } else {
                            items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                        }
                    }
                    // moveTo will not overwrite CANCELLED, so a cancel that arrived during the
                    // loop is kept instead of becoming DONE.
                    moveTo(State.DONE);
                } catch (IOException e) {
                    e.printStackTrace();
                    // One unreadable playlist file fails the whole expansion, even when earlier
                    // entries were added.
                    moveTo(State.FAILED);
                }
            }
            return this;
        }

        Playlist build() {
            // Only FAILED gives null; a cancelled or pending expander still builds a list from
            // whatever it has collected.
            if (state == State.FAILED) {
                return null;
            }
            final Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.name = name;
            // Derived from the id in the same way readAsset resolves playlist files, so the asset
            // tracks taken from M3U files are relative to this folder.
            playlist.folder = folderOf(id);
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // A non-empty list starts on track 0 here, so shuffle() puts track 0 first in the new
            // order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * Stops the expansion before its next entry.
         */
        synchronized void cancel() {
            // Written under the same monitor as moveTo, so a transition running at the same time
            // cannot overwrite it.
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        /**
         * A cancelled expander stays cancelled.
         */
        private synchronized boolean moveTo(final State next) {
            if (state == State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * Reads an M3U file: #EXTINF lines give the title of the entry after them, and a length of
         * -1 marks a live stream. Entries are URLs or paths relative to the file.
         */
        private void addPlaylistFile(final String file, final String description) throws IOException {
            final URL base = isUrl(file) ? new URL(file) : null;
            final String text = base != null ? download(base) : readAsset(file);
            // Everything up to and including the last slash; a file name without a slash gives no
            // directory prefix, because lastIndexOf returns -1.
            final String directory = file.substring(0, file.lastIndexOf('/') + 1);
            String title = null;
            boolean live = false;
            // Splitting on LF or CRLF gives the same lines for files with either line ending.
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    final int comma = line.indexOf(',');
                    // The length lies between "#EXTINF:" (8 characters) and the first comma.
                    // "#EXTINF:-1,Radio" gives live true and the title "Radio"; "#EXTINF:215,Song"
                    // gives live false.
                    live = line.substring(8, comma != -1 ? comma : line.length()).trim().startsWith("-");
                    title = comma != -1 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    final String uri;
                    final AudioItem.TrackType type;
                    // Every entry of a downloaded file is a URL resolved against that file. In an
                    // asset file, only absolute http(s) lines are URLs, and all other lines are
                    // assets beside the file.
                    if (base != null || isUrl(line)) {
                        uri = base != null ? new URL(base, line).toString() : line;
                        // Only a remote entry can become STREAM; an asset entry stays ASSET even
                        // after a -1 length.
                        type = live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.URL;
                    } else {
                        uri = directory + line;
                        type = AudioItem.TrackType.ASSET;
                    }
                    // Without an #EXTINF title, the last segment of the uri names the track, so
                    // "music/a.mp3" gives "a.mp3". Every track takes the description of the M3U
                    // entry.
                    items.add(new AudioItem(uri, title != null ? title : uri.substring(uri.lastIndexOf('/') + 1),
                            description, type));
                    // The title and the live flag apply to one entry only and are cleared after
                    // it.
                    title = null;
                    live = false;
                }
            }
        }

        private String readAsset(final String file) throws IOException {
            // Reads the static field once into a local, so another thread cannot change it between
            // the check and the use.
            final Context context = appContext;
            if (context == null) {
                throw new IOException("No context to read the asset " + file);
            }
            // The file is looked up under the folder of this expander's id, so id "Radio/list"
            // with file "a.m3u" opens "Radio/a.m3u".
            return readText(context.getAssets().open(assetPath(folderOf(id), file)));
        }

        private String download(final URL url) throws IOException {
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MILLISECONDS);
                connection.setReadTimeout(TIMEOUT_MILLISECONDS);
                // Any final status other than 200 throws, which fails the whole expansion.
                final int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                return readText(connection.getInputStream());
            } finally {
                // Runs after readText has closed the input stream, and also when a step fails.
                connection.disconnect();
            }
        }
    }

    /**
     * Saves a list as JSON in the app's private files, with the time of saving, and reads it back.
     * The PlaylistManagers set state to CANCELLED from the main thread: a load then stops, and a
     * save leaves the file as it was.
     */
    static class PlaylistLoader {
        /**
         * A load goes from IDLE through LOADING to LOADED or FAILED, and a save goes through
         * SAVING to SAVED or FAILED. CANCELLED is set directly from outside and is final.
         */
        enum FileState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        volatile FileState state = FileState.IDLE;
        /** When the loaded or saved list was saved, in ms. */
        long timestamp;

        /**
         * Only save reads it, so a loader made with the no-argument constructor can only load.
         */
        private final Playlist playlist;
        /**
         * Set by a successful load and read by createPlaylist, which therefore has to come after
         * load.
         */
        private JSONObject json;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its save time. A file that holds no saved list fails the loader
         * without an exception.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void load(final Context context, final String filename) throws IOException {
            // A cancelled loader returns without reading and without throwing, so a caller tells
            // this case apart by isCancelled().
            if (!moveTo(FileState.LOADING)) {
                return;
            }
            try {
                final String text = readText(new FileInputStream(new File(context.getFilesDir(), filename)));
                // A cancel that arrives during the read skips parsing and leaves the state
                // CANCELLED.
                if (state == FileState.LOADING) {
                    json = new JSONObject(text);
                    // A missing or non-numeric timestamp throws JSONException, which counts as a
                    // file that holds no saved list.
                    timestamp = json.getLong("timestamp");
                    moveTo(FileState.LOADED);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                moveTo(FileState.FAILED);
            } catch (IOException e) {
                // The state is set before the rethrow, so isFailed() is already true when the
                // caller catches the exception.
                moveTo(FileState.FAILED);
                throw e;
            }
        }

        /**
         * Makes the list that load read.
         */
        Playlist createPlaylist(final Context context) throws IOException {
            // Stores the application context for expanders that get none, as the screen's expander
            // does.
            appContext = context.getApplicationContext();
            try {
                final JSONArray tracks = json.getJSONArray("tracks");
                final List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    // Every track field may be missing, and a missing field comes back as null.
                    final AudioItem item = new AudioItem(optString(track, "uri"), optString(track, "title"),
                            optString(track, "description"), optEnum(track, "type", AudioItem.TrackType.class));
                    item.artist = optString(track, "artist");
                    item.album = optString(track, "album");
                    item.year = optString(track, "year");
                    items.add(item);
                }
                final Playlist result = new Playlist(items);
                result.id = optString(json, "id");
                result.name = optString(json, "name");
                result.folder = optString(json, "folder");
                result.loadMode = optEnum(json, "loadMode", LoadMode.class);
                result.shuffleMode = optEnum(json, "shuffleMode", ShuffleMode.class);
                result.repeatMode = optEnum(json, "repeatMode", RepeatMode.class);
                result.ownerClassName = optString(json, "ownerClassName");
                // currentIndex and the order array are required; a missing one makes the file
                // count as not a saved playlist.
                result.currentIndex = json.getInt("currentIndex");
                final JSONArray order = json.getJSONArray("order");
                // The order array is sized by the track count, so the saved order must hold at
                // least that many entries.
                for (int i = 0; i < result.order.length; i++) {
                    result.order[i] = order.getInt(i);
                }
                return result;
            } catch (JSONException e) {
                throw new IOException("Not a saved playlist", e);
            }
        }

        /**
         * Writes the list beside the file and then puts it in the file's place, so the file is
         * never left half written.
         */
        void save(final Context context, final String filename) throws IOException {
            // The temporary file lies in the same directory, as in lists.json and lists.json.tmp,
            // so renameTo only has to move it within one file system.
            final File file = new File(context.getFilesDir(), filename);
            final File written = new File(file.getPath() + ".tmp");
            try {
                // Inside the try, so a cancelled save also goes through the catch, where moveTo
                // leaves the state CANCELLED because it refuses to change it.
                if (!moveTo(FileState.SAVING)) {
                    throw new IOException("Saving " + filename + " cancelled");
                }
                // Taken before toJson, so the written file holds this time and the loader reports
                // it after a later load.
                timestamp = System.currentTimeMillis();
                final OutputStream stream = new FileOutputStream(written);
                try {
                    stream.write(toJson().toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                // A cancel during the write is seen here, before the rename, so the existing file
                // stays in place.
                if (state != FileState.SAVING || !written.renameTo(file)) {
                    throw new IOException("Saving " + filename + " cancelled or failed");
                }
                moveTo(FileState.SAVED);
            } catch (IOException e) {
                moveTo(FileState.FAILED);
                throw e;
            } finally {
                // Removes the temporary file after any failure; after a successful rename it no
                // longer exists, and delete does nothing.
                written.delete();
            }
        }

        boolean isLoading() {
            return state == FileState.LOADING;
        }

        boolean isSaving() {
            return state == FileState.SAVING;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        boolean isFailed() {
            return state == FileState.FAILED;
        }

        private synchronized boolean moveTo(final FileState next) {
            if (state == FileState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        private JSONObject toJson() throws IOException {
            try {
                // Holding the playlist lock keeps next, previous and shuffle from moving
                // currentIndex or order while they are copied.
                synchronized (LOCK) {
                    final JSONArray tracks = new JSONArray();
                    for (AudioItem item : playlist.items) {
                        // JSONObject.put with a null value removes the key, so a null field is
                        // saved as absent and read back as null by optString.
                        tracks.put(new JSONObject()
                                .put("uri", item.uri)
                                .put("title", item.title)
                                .put("description", item.description)
                                .put("type", nameOf(item.type))
                                .put("artist", item.artist)
                                .put("album", item.album)
                                .put("year", item.year));
                    }
                    final JSONArray order = new JSONArray();
                    // Written whatever the shuffle mode, because createPlaylist always reads it
                    // back.
                    for (int index : playlist.order) {
                        order.put(index);
                    }
                    return new JSONObject()
                            .put("timestamp", timestamp)
                            .put("id", playlist.id)
                            .put("name", playlist.name)
                            .put("folder", playlist.folder)
                            .put("loadMode", nameOf(playlist.loadMode))
                            .put("shuffleMode", nameOf(playlist.shuffleMode))
                            .put("repeatMode", nameOf(playlist.repeatMode))
                            .put("ownerClassName", playlist.ownerClassName)
                            .put("currentIndex", playlist.currentIndex)
                            .put("order", order)
                            .put("tracks", tracks);
                }
            } catch (JSONException e) {
                throw new IOException("Cannot write the playlist", e);
            }
        }
    }
}
