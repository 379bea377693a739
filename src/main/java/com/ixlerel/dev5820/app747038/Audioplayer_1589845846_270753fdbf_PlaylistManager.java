/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * as a local broadcast. Progress is recorded as a PlaylistStatus both in a field and in
 * SharedPreferences named BASE_NAME, so the static helpers can query it from other components.
 * LOAD reads a file through Playlist.PlaylistLoader, checks its age and stores the result in the
 * static currentPlaylist. EXPAND then builds a new playlist from string-array resources with
 * Playlist.PlaylistExpander and can save it, while SAVE writes currentPlaylist to a file. EXPAND
 * and SAVE therefore need a prior successful LOAD or a call to setCurrentPlaylist. Cancellation
 * arrives through onStartCommand on the main thread and sets volatile state that the worker checks
 * after its long steps.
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

public class Audioplayer_1589845846_270753fdbf_PlaylistManager extends IntentService {

    private static final String BASE_NAME = "com.ixlerel.dev5820.app747038.Audioplayer_1589845846_270753fdbf.PlaylistManager";
    /**
     * Same text as BASE_NAME plus a trailing dot; handed out by getNamePrefix.
     */
    private static final String NAME_PREFIX = "com.ixlerel.dev5820.app747038.Audioplayer_1589845846_270753fdbf.PlaylistManager.";

    private static final String ACTION_PREFIX = BASE_NAME + ".action.";
    private static final String BROADCAST_PREFIX = BASE_NAME + ".broadcast.";
    /**
     * Extra keys use this prefix, which is not built from BASE_NAME, so senders and receivers must
     * use these constants rather than rebuilding the strings.
     */
    private static final String EXTRA_PREFIX = "com.ixlerel.dev5820.app747038.PlaylistManager.extra.";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Public so receivers outside the package can read the filename from the broadcasts sent
     * below.
     */
    public static final String EXTRA_FILENAME  = EXTRA_PREFIX +  "FILENAME";

    private static final String EXTRA_FILES_RES_ID  = EXTRA_PREFIX +  "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID  = EXTRA_PREFIX +  "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX +  "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX +  "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX +  "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String EXTRA_STATUS  = EXTRA_PREFIX +  "STATUS";
    private static final String EXTRA_PLAYLIST_ID  = EXTRA_PREFIX +  "PLAYLIST_ID";

    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX +  "MAX_AGE_MILLISECS";
    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS  = 86400000L;

    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives a single service instance for as long as the process lives. LOAD and
     * EXPAND write it; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned on the worker thread and read on the main thread by onStartCommand and onDestroy to
     * cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Once set it stays true for this service instance, so a later LOAD or EXPAND handled by the
     * same instance reports cancellation.
     */
    private volatile boolean cancelled;


    public Audioplayer_1589845846_270753fdbf_PlaylistManager() {
        super("Audioplayer_1589845846_270753fdbf_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness test, so a saved file is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589845846_270753fdbf_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getNamePrefix() {
        return NAME_PREFIX;
    }

    /**
     * commit in saveStatus writes synchronously, so a readStatus call made just after this returns
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Reads only the persisted value, so it works from any ContextWrapper even when the service is
     * not running. It returns UNKNOWN when the key is absent, and valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains(STATUS_KEY)) {
            String statusName = sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            savedStatus = PlaylistStatus.valueOf(statusName);
        }
        return savedStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus lastStatus = Audioplayer_1589845846_270753fdbf_PlaylistManager.readStatus(context);
        if (lastStatus == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * The stored value lasts until the next setStatus, so a process that dies mid-load leaves
     * LOADING stored and this keeps returning true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus lastStatus = Audioplayer_1589845846_270753fdbf_PlaylistManager.readStatus(context);
        if (lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus lastStatus = Audioplayer_1589845846_270753fdbf_PlaylistManager.readStatus(context);
        if (lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1589845846_270753fdbf_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. A CANCEL handled only
     * in onHandleIntent would wait behind the job it is meant to stop. The intent is still passed
     * to super and reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
                final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The worker tests isCancelled on the loader and expander after its long steps
                    // and then reports a cancelled status.
                    playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone, so the file write can finish; the
        // expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                    playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is validated, so even an invalid request passes through
                // LOADING before ending in ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {

                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after the load has returned, so cancellation wins over a successful
                    // result: the playlist is dropped and currentPlaylist keeps its old value.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);

                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist already gets the new playlist.
                            currentPlaylist = playlist;

                            localIntent
                                    .putExtra(EXTRA_FILENAME, filename)
                                    .putExtra(EXTRA_PLAYLIST_ID, playlist.id)
                            ;
                            // Broadcasts the Intent to receivers
                            broadcastManager.sendBroadcast(localIntent);

                        }
                    }
                    else {
                        // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. If the loader reported failure without an exception,
                        // status stays LOADING.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        localIntent.putExtra(EXTRA_STATUS, status.name())
                                .putExtra(EXTRA_FILENAME, filename)
                        ;
                        // Broadcasts the Intent to receivers
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist convertedPlaylist = null;
                String playlistId;
                if (currentPlaylist != null) {
                    Playlist loadedPlaylist = currentPlaylist;
                    playlistId = loadedPlaylist.id;
                    final Resources r = getResources();

                    // All four ids must be supplied. A missing one defaults to 0, which is not a
                    // valid resource id, so getStringArray then throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. Saving is then attempted, and
                    // savePlaylist rejects the null name and broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resource is read, so a cancel that arrives before
                    // expansion starts skips all the work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else if (loadedPlaylist != null && r != null) {

                        // Stored in the field before expand runs, so a CANCEL arriving meanwhile
                        // can reach it through onStartCommand.
                        playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                        if (playlistExpander != null) {
                            String[] playlistFiles = r.getStringArray(filesResId);
                            String[] playlistTitles = r.getStringArray(titlesResId);
                            String[] playlistDescriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);

                            // The expanded playlist keeps the load, shuffle and repeat modes and
                            // the owner class of the playlist it replaces.
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.loadMode = loadedPlaylist.loadMode;
                            expander.shuffleMode = loadedPlaylist.shuffleMode;
                            expander.repeatMode = loadedPlaylist.repeatMode;
                            expander.ownerClassName = loadedPlaylist.ownerClassName;

                            convertedPlaylist = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, trackTypes).build();
                        }

                    }

                    // Catches a cancel that arrived while expand was running; the result is
                    // discarded even if build returned a playlist.
                    if (playlistExpander != null  && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (convertedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and before
                        // the broadcast is sent.
                        AudioService.onPlaylistExpanded(convertedPlaylist);

                        if (convertedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = convertedPlaylist;
                            localIntent
                                    .putExtra(EXTRA_PLAYLIST_ID, convertedPlaylist.id)
                            ;
                            // Broadcasts the Intent to receivers
                            broadcastManager.sendBroadcast(localIntent);

                        }

                        // Runs after the EXPANDED broadcast, so a failed save later sends a
                        // separate ERROR broadcast while the expansion itself stands.
                        if (saveAfterExpanding) {
                            savePlaylist(convertedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. A null currentPlaylist or a null or empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Captured before loading, so the age is measured from when the request started,
                // not from when reading finished.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (! (playlistLoader.isCancelled()) && ! (playlistLoader.isFailed())) {
                    // Example: now = 1,000,000 and timestamp = 900,000 give age = 100,000 ms,
                    // within the default limit. A negative age, meaning a timestamp in the future,
                    // also counts as stale. A limit of 0 or less skips this test.
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeMillisecs > 0) {
                        if (age < 0 || age > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    loadedPlaylist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Called before onHandleIntent sends BROADCAST_PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(loadedPlaylist);

                }
            }
            catch (FileNotFoundException fnfe) {
                // FileNotFoundException extends IOException, so it must be caught first to report
                // NOT_FOUND instead of ERROR_LOADING.
                loadedPlaylist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                loadedPlaylist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistLoader, so a later cancel or onDestroy acts on this save rather
            // than on an earlier load.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    broadcastPlaylistSaved(filename);

                } catch (IOException ioe) {
                    // Only IOException is caught; it leaves saved false, so the block below
                    // reports ERROR_SAVING.
                    ioe.printStackTrace();
                }
            }
        }
        if (! saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Receivers tell error kinds apart by the STATUS extra, which holds the status current at send
     * time. The filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }


}
