/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A status value is kept both in a volatile field
 * and in private shared preferences, so the static helpers such as readStatus and isExpanding can
 * check progress through any ContextWrapper without a reference to the service. The loaded or
 * expanded playlist is held in a static field, so an expand or save request works on whatever the
 * last load, expand or setCurrentPlaylist call left there. Cancel requests are caught in
 * onStartCommand on the main thread, where they flag the running loader or expander and stop the
 * service; onHandleIntent checks those flags once a step has finished.
 */
package com.ixlerel.dev5820.app747038;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * in a service on a separate handler thread.
 */
public class Audioplayer_1589847352_01b6aee033_PlaylistManager extends IntentService {
    /**
     * Each action and broadcast string below begins with this prefix followed by "action." or
     * "broadcast.", so a receiver can recognise all of them by matching the value returned from
     * getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev5820.app747038.Audioplayer_1589847352_01b6aee033.PlaylistManager.";
    private static final String ACTION_LOAD = "com.ixlerel.dev5820.app747038.Audioplayer_1589847352_01b6aee033.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev5820.app747038.Audioplayer_1589847352_01b6aee033.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev5820.app747038.Audioplayer_1589847352_01b6aee033.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev5820.app747038.Audioplayer_1589847352_01b6aee033.PlaylistManager.action.CANCEL";
    private static final String ACTION_ERROR = "com.ixlerel.dev5820.app747038.Audioplayer_1589847352_01b6aee033.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_SAVED = "com.ixlerel.dev5820.app747038.Audioplayer_1589847352_01b6aee033.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = "com.ixlerel.dev5820.app747038.Audioplayer_1589847352_01b6aee033.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app747038.Audioplayer_1589847352_01b6aee033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app747038.Audioplayer_1589847352_01b6aee033.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys are shared by requests and result broadcasts. For example, FILENAME is read from
     * load, expand and save intents and is also put on the loaded, not-loaded, saved and error
     * broadcasts.
     */
    private static final String EXTRA_PARAM_FILENAME = "com.ixlerel.dev5820.app747038.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app747038.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PARAM_STATUS = "com.ixlerel.dev5820.app747038.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PARAM_PLAYLIST_ID = "com.ixlerel.dev5820.app747038.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_PARAM_FILES_RES_ID = "com.ixlerel.dev5820.app747038.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID = "com.ixlerel.dev5820.app747038.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app747038.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app747038.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app747038.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Names the private preferences file. KEY_STATUS stores the enum constant's name there, and
     * readStatus turns it back with valueOf, so only PlaylistStatus names may be written under
     * that key.
     */
    private static final String PROPS_NAME = "com.ixlerel.dev5820.app747038.Audioplayer_1589847352_01b6aee033.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * The status of the currently loaded playlist
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which the framework runs before any intent reaches onHandleIntent, so
     * every broadcast helper can use it.
     */
    private android.support.v4.content.LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Replaced by a new loader on each load or save. onStartCommand and onDestroy read it on the
     * main thread while the worker thread writes it, which is why it is volatile.
     */
    private volatile Playlist.PlaylistLoader mFileHandler;
    private volatile Playlist.PlaylistExpander mExpander;
    /**
     * Set only by a cancel request and never reset in this class. The same request calls stopSelf,
     * so the flag lasts for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance. A successful load or expand replaces it,
     * and it is also set through setCurrentPlaylist; expand and save read it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1589847352_01b6aee033_PlaylistManager() {
        // The string names the worker thread that IntentService creates for onHandleIntent.
        super("Audioplayer_1589847352_01b6aee033_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist however old its timestamp is.
     * The caller must still pass the intent to startService.
     */
    static Intent createLoadIntent(final Context context, final String sourceFileName) {
        Intent loadIntent = new Intent(ACTION_LOAD,
                null, context, Audioplayer_1589847352_01b6aee033_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_PARAM_FILENAME, sourceFileName);
        loadIntent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null unless the loader finished without being cancelled or failing and the timestamp
     * passed the age check. Not found, stale and I/O errors set their own status, while a
     * cancelled or failed loader leaves the LOADING status set by the caller.
     */
    private Playlist loadPlaylist(final String sourceFileName, long maxAge) {
        Playlist playlist = null;
        mFileHandler = new Playlist.PlaylistLoader();
        if (mFileHandler != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the
                // request rather than from when reading ends.
                long now = System.currentTimeMillis();
                mFileHandler.load(this, sourceFileName);
                if (!mFileHandler.isCancelled() && !mFileHandler.isFailed()) {
                    // With maxAge one day (86400000) and a timestamp two hours old, age is 7200000
                    // and the playlist counts as FRESH. A timestamp in the future gives a negative
                    // age and counts as STALE unless maxAge is 0 or less, which accepts any age.
                    long age = now - mFileHandler.timestamp;
                    if (maxAge <= 0 ||
                            age >= 0 && age <= maxAge) {
                        playlist = mFileHandler.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the playlist before onHandleIntent sends
                        // the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = wrapper.getSharedPreferences(PROPS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            final String name = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
     * broadcast. On success the early return keeps the error path from running, while an
     * IOException falls through to it.
     */
    private void savePlaylist(Playlist playlist, String sourceFileName) {
        if (playlist != null && sourceFileName != null && !"".equals(sourceFileName)) {
            setStatus(PlaylistStatus.SAVING);
            mFileHandler = new Playlist.PlaylistLoader(playlist);
            if (mFileHandler == null) {
                return;
            }
            try {

                mFileHandler.save(this, sourceFileName);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast that the playlist has been saved successfully
                broadcastPlaylistSaved(sourceFileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Broadcast an error message
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(sourceFileName, null);
    }

    /**
     * Both copies are needed. The field feeds broadcastError and onDestroy, and the preferences
     * feed the static status helpers, so the status must be set before any broadcast that reports
     * it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String sourceFileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PARAM_FILENAME, sourceFileName);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so by the time the broadcast that follows is sent, a receiver
     * calling readStatus sees the new value.
     */
    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PROPS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, which is why every caller sets the status
     * first. The file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String sourceFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (sourceFileName != null) {
            intent.putExtra(EXTRA_PARAM_FILENAME, sourceFileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        }
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers read the persisted status rather than the field, so they need only a
     * context and not the running service.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLocalBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when no save is in progress, so a save already under
        // way is left to finish. The expander is cancelled only while it is pending or running.
        if (status != PlaylistStatus.SAVING && mFileHandler != null &&
                (mFileHandler.isLoading() || mFileHandler.isSaving())) {
            // Interrupt any loading
            mFileHandler.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (mExpander != null &&
                (mExpander.isPending() || mExpander.isRunning())) {
            mExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests reach this method one at a time on the worker thread, so a load, expand and
        // save never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String sourceFileName = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS,
                        86400000L);
                // The one-day default in maxAge applies only when the extra is absent.
                // createLoadIntent always puts 0 there, which disables the age check.
                if (sourceFileName != null && !"".equals(sourceFileName)) {
                    Playlist playlist = loadPlaylist(sourceFileName, maxAge);
                    // Cancellation is detected from any of three sources: the service flag, the
                    // loader, or an expander left cancelled by an earlier expand request. Any one
                    // of them turns even a loaded playlist into a CANCELLED_LOADING error.
                    if (cancelled || (mFileHandler != null && mFileHandler.isCancelled()) ||
                            ((mExpander != null && mExpander.isCancelled()))) {
                        // Loading has been cancelled
                        // Broadcast an error message
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(sourceFileName, null);
                    } else if (playlist == null) {
                        // The playlist has not been loaded

                        Intent doneIntent = new Intent();
                        // The STATUS extra carries what loadPlaylist left behind: NOT_FOUND, STALE
                        // or ERROR_LOADING, or still LOADING if the loader reported failure.
                        doneIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        doneIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
                        doneIntent.putExtra(EXTRA_PARAM_FILENAME, sourceFileName);
                        // Broadcasts the Intent to receivers in this app.
                        mLocalBroadcastManager.sendBroadcast(doneIntent);
                    } else {
                        if (playlist != null) {
                            Intent doneIntent = new Intent();
                            doneIntent.setAction(ACTION_PLAYLIST_LOADED);
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist gets the one just loaded.
                            currentPlaylist = playlist;
                            doneIntent.putExtra(EXTRA_PARAM_FILENAME, sourceFileName);
                            doneIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                            // Broadcasts the Intent to receivers in this app.
                            mLocalBroadcastManager.sendBroadcast(doneIntent);
                        }
                    }
                } else {
                    // Broadcast an error message
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sourceFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion starts from the playlist left by the last load, expand or
                // setCurrentPlaylist call. Its id tags every error broadcast sent from this
                // branch.
                setStatus(PlaylistStatus.EXPANDING);
                // Obtain the playlist to expand
                final Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // A missing resource id defaults to 0, which is never a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException; callers must supply
                    // all four ids.
                    int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                    final String sourceFileName = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                    // Only an empty name turns saving off. A missing (null) name still lets
                    // saveAfterExpanding be true, and savePlaylist then reports ERROR_SAVING.
                    boolean canSavePlaylist = !"".equals(sourceFileName);
                    boolean saveAfterExpanding = canSavePlaylist && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        // Broadcast an error message
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        // Obtain resources
                        final Resources r = getResources();
                        if (r != null) {
                            // The new expander keeps the source playlist's id and name. The load,
                            // shuffle, repeat and owner settings are copied onto it before the
                            // expand call, so the built playlist carries them over.
                            mExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (mExpander != null) {
                                final String[] TRACK_URIS = r.getStringArray(filesResId);
                                final String[] TITLES = r.getStringArray(titlesResId);
                                final String[] DESCRIPTIONS = r.getStringArray(descriptionsResId);
                                final String[] TRACK_TYPES = r.getStringArray(trackTypesResId);
                                // Copy the properties of the given playlist to the expander
                                mExpander.loadMode = sourcePlaylist.loadMode;
                                mExpander.shuffleMode = sourcePlaylist.shuffleMode;
                                mExpander.ownerClassName = sourcePlaylist.ownerClassName;
                                mExpander.repeatMode = sourcePlaylist.repeatMode;
                                // The four arrays are passed in the order URIs, titles,
                                // descriptions and track types, and build() produces the playlist
                                // that replaces the current one.
                                playlist = mExpander.expand(TRACK_URIS, TITLES, DESCRIPTIONS, TRACK_TYPES).build();
                            }
                        }
                    }

                    // Checked after building, so a cancel that arrives during expand is
                    // reported as cancelled, not expanded.
                    if (mExpander != null && mExpander.isCancelled()) {
                        // Broadcast an error message
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            // The order is as follows: status becomes EXPANDED, the audio service
                            // is notified, the current playlist is replaced and the broadcast
                            // sent, then the optional save moves the status on to SAVING and then
                            // SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            // Notify the player and the caller
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent doneIntent = new Intent();
                                doneIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                doneIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                                // Broadcasts the Intent to receivers in this app.
                                mLocalBroadcastManager.sendBroadcast(doneIntent);
                            }

                            if (saveAfterExpanding) {
                                savePlaylist(playlist, sourceFileName);
                            }
                        } else {
                            // Broadcast an error message
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // Reached when the resources were unavailable or the build returned
                            // null. The error carries the source playlist id but no file name.
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Broadcast an error message
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is nothing to expand, so the error has
                    // neither a file name nor an id.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The save writes whichever playlist is current at the moment this request is
                // handled, possibly one replaced by a later load or expand.
                setStatus(PlaylistStatus.SAVING);
                final String sourceFileName = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                savePlaylist(getCurrentPlaylist(), sourceFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent is passed straight to IntentService so its default handling applies.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        final String action = intent.getAction();
        // This runs on the main thread as soon as the request arrives, while the worker may still
        // be busy. The flags set here are therefore seen by a load or expand that is already
        // running, and the cancel intent itself is still queued and ignored by onHandleIntent.
        if (ACTION_CANCEL.equals(action)) {
            this.cancelled = true;
            if (mFileHandler != null) {
                // Interrupt any loading
                mFileHandler.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            if (mExpander != null) {
                mExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
