/*
 * Loads, expands and saves playlists on the IntentService worker thread. Progress is kept as a
 * status that is persisted to SharedPreferences, and results go out as local broadcasts. A load
 * reads a file through Playlist.PlaylistLoader, applies an optional age limit, stores the result
 * in the static current playlist and notifies AudioService. An expand builds a new playlist from
 * four resource string arrays named in the intent, replaces the current playlist and may go on to
 * save it. A save writes the current playlist to a file. Cancel requests are caught in
 * onStartCommand, which sets flags on the loader and expander that the handlers check after their
 * long steps.
 */
package com.ixlerel.dev5820.app747038;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589846693_167a8b247e_PlaylistManager extends IntentService {
    private static final String PACKAGE = "com.ixlerel.dev5820.app747038";
    /**
     * Every action string and PREFS_NAME derive from CLASS, so changing it renames the broadcasts
     * receivers must match and moves the stored status to a different preferences file.
     */
    private static final String CLASS = PACKAGE + ".Audioplayer_1589846693_167a8b247e.PlaylistManager";
    private static final String ACTION_LOAD = CLASS + ".action.LOAD";
    private static final String ACTION_EXPAND = CLASS + ".action.EXPAND";
    private static final String ACTION_SAVE = CLASS + ".action.SAVE";
    private static final String ACTION_CANCEL = CLASS + ".action.CANCEL";
    private static final String ACTION_ERROR = CLASS + ".broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = CLASS + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = CLASS + ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = CLASS + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = CLASS + ".broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Extras use a shorter prefix than the actions, so senders and receivers must use these exact
     * keys.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";
    private static final String PREFS_NAME = CLASS;
    private static final String PREF_STATUS = "STATUS";

    /**
     * In-memory copy of the persisted status. It is volatile because the worker thread writes it
     * while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives any one service instance and is shared through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned on the worker thread and read on the main thread by onStartCommand and onDestroy to
     * cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Only onStartCommand sets this, and nothing in the class clears it, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Reads the persisted status so any component can query it. It returns UNKNOWN when nothing is
     * stored, and Enum.valueOf throws if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns CLASS followed by a dot, which every action and broadcast string above starts with;
     * for example, ACTION_LOAD is this prefix plus "action.LOAD".
     */
    public static String getIntentPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Returns an intent to load the playlist specified by filename.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service. Without the zero max-age extra, onHandleIntent
        // would apply its one-day default.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589846693_167a8b247e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1589846693_167a8b247e_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Loads the playlist as specified by filename.
     * @param filename
     *            the filename of the playlist to load
     * @param maxAgeMillis
     *            the maximum accepted file age; 0 or less accepts any age
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before loading starts so that a cancel arriving during load can mark
        // it CANCELLED.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // add to the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // stop if loading was cancelled or failed
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with maxAgeMillis 86400000 and a timestamp two days before now,
                    // fileAge is 172800000, which exceeds the limit, so the status becomes STALE
                    // and null is returned. A timestamp in the future gives a negative age and is
                    // also STALE. With maxAgeMillis 0 or less, any age passes.
                    long fileAge = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        // file too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // either no max age set, or the file is recent enough
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast
     * that carries the filename when it is not null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field so that a cancel from onStartCommand reaches the loader doing the
        // save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // report that the save was complete
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preferences together, so the static isLoading/isSaving/isExpanding
     * checks agree with this instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // persisted so the static status checks can read it
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Local broadcasts reach only receivers registered in this app's process.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so a static getStatus call right after
     * setStatus returns sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which phase failed, for example
     * ERROR_LOADING versus CANCELLED_EXPANDING. Filename and playlist id are added only when not
     * null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * IntentService needs a no-argument constructor and uses the given name for its worker thread.
     */
    public Audioplayer_1589846693_167a8b247e_PlaylistManager() {
        super(Audioplayer_1589846693_167a8b247e_PlaylistManager.class.getSimpleName());
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so while expanding, both
     * return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel loading if we're not trying to save anything
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, unlike the loader above.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is absent; createLoadIntent always sends 0
            // instead.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancel arrives on the main thread while loadPlaylist runs, so it is checked only
            // after loading returns.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The loader can be marked cancelled by onStartCommand or onDestroy even when the
            // cancelled flag was not seen.
            if ((loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The static current playlist is replaced before the broadcast is sent, so receivers
            // that call getCurrentPlaylist get the new playlist.
            if (playlist != null) {
                if (playlist != null) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // set playlist
                    setCurrentPlaylist(playlist);
                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(playlistLoadedIntent);
                }
            } else {
                // The status extra tells receivers why, for example STALE or NOT_FOUND from
                // loadPlaylist.
                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever playlist a previous load, expand or setCurrentPlaylist
            // left behind.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // Each ID defaults to 0, which is not a valid resource, and res.getStringArray throws
            // for it, so all four extras must be present.
            int filesID = intent
                    .getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesID = intent
                    .getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsID = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesID = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename turns saving off here. A null filename with the save flag
            // still reaches savePlaylist, which reports ERROR_SAVING.
            boolean shouldSave = ("".equals(filename) ? false : intent
                    .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist expanded = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                // don't send back a filename with this message
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // Stored in the field so that onStartCommand or onDestroy can cancel it during
                    // expand. The source playlist's modes and owner class name are copied onto the
                    // result.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        // build the expanded playlist from the resource arrays named in the intent
                        String[] files = res.getStringArray(filesID);
                        String[] titles = res.getStringArray(titlesID);
                        String[] descriptions = res
                                .getStringArray(descriptionsID);
                        String[] trackTypes = res
                                .getStringArray(trackTypesID);
                        expander.loadMode = playlist.loadMode;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.repeatMode = playlist.repeatMode;
                        expander.ownerClassName = playlist.ownerClassName;
                        expanded = expander.expand(files,
                                titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Catches a cancel that arrived while expand or build was running.
            if ((expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                // Order: status EXPANDED, AudioService told, current playlist replaced, broadcast
                // sent, then an optional save that moves the status on to SAVING and SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // set expanded playlist
                    setCurrentPlaylist(expanded);
                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                            expanded.id);
                    localBroadcastManager.sendBroadcast(playlistExpandedIntent);
                }
                if (shouldSave) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // don't send back a filename with this message
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the static current playlist, which may be the result of an earlier expand.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests that the service stop, which leads to onDestroy and its own
                // cancellation of the loader and expander.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
