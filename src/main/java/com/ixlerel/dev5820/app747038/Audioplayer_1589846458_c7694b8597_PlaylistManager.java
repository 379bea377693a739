/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It reports each
 * outcome as a local broadcast and writes its status to SharedPreferences, so static helpers can
 * read that status from any context. A load reads a file through Playlist.PlaylistLoader, checks
 * the file's age, builds a Playlist, tells AudioService and stores it in the static
 * currentPlaylist. An expand takes currentPlaylist, combines it with four string-array resources
 * through Playlist.PlaylistExpander, replaces currentPlaylist and can then save it. A cancel
 * intent is caught in onStartCommand on the main thread, where it sets a flag and cancels the
 * loader or expander in use.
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

public class Audioplayer_1589846458_c7694b8597_PlaylistManager extends IntentService {
    /**
     * Holds the last value passed to setStatus. It is volatile because the worker thread writes it
     * while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives each service instance and other components can share it
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The loader or saver for the current load or save. Each call to loadPlaylist or savePlaylist
	 * replaces it, and onStartCommand and onDestroy mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Holds the last expander created. onHandleIntent keeps checking it for cancellation after the
	 * expansion ends.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only onStartCommand sets this, and nothing in this class clears it, so it stays true for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
	 * use it.
	 */
	private LocalBroadcastManager broadcastManager;

	/*
	 * Broadcast actions
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev5820.app747038.Audioplayer_1589846458_c7694b8597.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev5820.app747038.Audioplayer_1589846458_c7694b8597.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app747038.Audioplayer_1589846458_c7694b8597.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app747038.Audioplayer_1589846458_c7694b8597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.ixlerel.dev5820.app747038.Audioplayer_1589846458_c7694b8597.PlaylistManager.broadcast.ERROR";

	private static final String ACTION_LOAD_PLAYLIST = "com.ixlerel.dev5820.app747038.Audioplayer_1589846458_c7694b8597.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.ixlerel.dev5820.app747038.Audioplayer_1589846458_c7694b8597.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.ixlerel.dev5820.app747038.Audioplayer_1589846458_c7694b8597.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixlerel.dev5820.app747038.Audioplayer_1589846458_c7694b8597.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app747038.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app747038.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app747038.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app747038.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app747038.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app747038.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app747038.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.ixlerel.dev5820.app747038.PlaylistManager.extra.STATUS";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app747038.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Name of the private preferences file that holds the status under STATUS_KEY. The status
	 * therefore survives service restarts and can be read without a running instance.
	 */
	private static final String PREFS_NAME = "com.ixlerel.dev5820.app747038.Audioplayer_1589846458_c7694b8597.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	public Audioplayer_1589846458_c7694b8597_PlaylistManager() {
		// The name given to the IntentService worker thread.
		super("Audioplayer_1589846458_c7694b8597_PlaylistManager");
	}

	/**
     * Creates an intent that makes this service load a playlist.
     * A max age of 0 disables the staleness check.
     */
	static Intent createLoadIntent(Context context, String filename) {
        // The intent names this class as its component, so startService delivers it to this
        // service.
        final Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1589846458_c7694b8597_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // The explicit 0 replaces the one-day default that onHandleIntent applies when this extra
        // is missing, so loads started this way never end as STALE.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	/**
	 * Loads a playlist
	 *
	 * @param filename name of file to load the playlist from
	 * @return null if the operation fails
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		// Stays null when the load is cancelled, fails, finds a stale file or throws. In those
		// cases the caller sends NOT_LOADED or an error.
		Playlist result = null;
    	playlistStore = new Playlist.PlaylistLoader();
    	if (playlistStore == null) return result;
    	try {
    		// The time is taken before the file is read, so a slow read does not add to the age
    		// measured against the stored timestamp.
    		final long currentTime = System.currentTimeMillis();
    		playlistStore.load(this, filename);
    		// A cancelled or failed load sets no status here, so the LOADING value set by
    		// onHandleIntent stays in place.
    		if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
    			final long age = (currentTime - playlistStore.timestamp);
    			// With maxAge 86400000 and a timestamp 90000000 ms old, age exceeds maxAge and the
    			// status becomes STALE with a null result. A timestamp in the future gives a
    			// negative age, which also counts as stale.
    			if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
				} else {
                    result = playlistStore.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService learns of the playlist before onHandleIntent sends the LOADED
					// broadcast.
					AudioService.onPlaylistLoaded(result);
				}
			}
		} catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

    /**
     * Falls back to UNKNOWN when the key is absent. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns PREFS_NAME followed by a dot.
     */
    public static String getKeyPrefix() { return "com.ixlerel.dev5820.app747038.Audioplayer_1589846458_c7694b8597.PlaylistManager."; }

    static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file
	 *
	 * @param playlist the playlist to be saved
	 * @param filename name of file to save the playlist to
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Starts as true, so every path that does not reach a successful save ends with
		// ERROR_SAVING and an error broadcast. This includes a null playlist, a null or empty
		// filename, and an IOException.
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) return;
			try {
				playlistStore.save(this, filename);
				error = false;
                setStatus(PlaylistStatus.SAVED);
				// SAVED is stored before the broadcast goes out, so receivers that query the
				// stored status see the final state.
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Every status change goes through here, so the field and the stored value are set together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        storeStatus(STATUS_KEY, status);
	}

    private void storeStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread. The static status checks can
                // read the new value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

	/**
	 * The status extra is taken from the field, so callers must call setStatus first. Every call
	 * site in this class does so.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * This check and the two below read the stored status, not the field, so they need only a
     * ContextWrapper and no service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is not cancelled here, so a pending write is not abandoned when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Intent broadcast;
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist built before a
                    // cancel arrived is still reported as CANCELLED_LOADING.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status extra says why no playlist came back: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed without throwing.
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local copy, so setCurrentPlaylist calls during the expansion do not change the
                // source.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    boolean saveAfterExpanding = false;
                    final String sourcePlaylistId = sourcePlaylist.id;
                    // Each of the four resource ids defaults to 0. Resources.getStringArray throws
                    // NotFoundException for an id that does not exist, so the caller must supply
                    // all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. A requested save then reaches
                    // savePlaylist, which rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived earlier stops the expansion before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                final String[] sources = res.getStringArray(filesResId);
                                final String[] names = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the source's load, shuffle and
                                // repeat modes and its owner class name.
                                expander.loadMode = sourcePlaylist.loadMode;
                                expander.shuffleMode = sourcePlaylist.shuffleMode;
                                expander.repeatMode = sourcePlaylist.repeatMode;
                                expander.ownerClassName = sourcePlaylist.ownerClassName;
                                playlist = expander
                                        .expand(sources, names, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation takes precedence over a built playlist, the same as on the load
                    // path.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the EXPANDED broadcast, and both happen
                        // before any save.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries no
                    // filename and no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Reports SAVING before the filename is checked. savePlaylist sets it again only
                // when its inputs pass.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued. A cancel therefore takes effect
     * while the worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop, which leads to onDestroy cancelling any loader or
				// expander still active.
				stopSelf();
			}
        }
		// The cancel intent is still passed to the superclass, so it is queued as well and reaches
		// onHandleIntent, which does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
