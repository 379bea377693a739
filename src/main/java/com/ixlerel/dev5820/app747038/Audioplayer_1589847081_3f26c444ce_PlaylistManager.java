/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports progress in
 * two ways: a status kept both in a volatile field and in private SharedPreferences, and local
 * broadcasts. onHandleIntent picks a branch by action. LOAD goes through loadPlaylist and its age
 * check, EXPAND builds a new playlist from string-array resources plus the static currentPlaylist,
 * and SAVE writes currentPlaylist to a file. A cancel request is handled in onStartCommand on the
 * main thread, which flags the loader or expander while the worker may still be using it.
 * Successful load and expand broadcasts replace currentPlaylist, which other code reads through
 * the static accessors and status helpers.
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

public class Audioplayer_1589847081_3f26c444ce_PlaylistManager extends IntentService {

    /**
     * Shared root for action names and broadcast actions; receivers can get it from getPrefix.
     */
    private static final String PREFIX = "com.ixlerel.dev5820.app747038.Audioplayer_1589847081_3f26c444ce.PlaylistManager.";
    /**
     * Name of the preferences file where setStatus stores the last status under the key "STATUS".
     */
    private static final String PREFERENCES_NAME = "com.ixlerel.dev5820.app747038.Audioplayer_1589847081_3f26c444ce.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.ixlerel.dev5820.app747038.PlaylistManager.extra.";

	/*
	 * Actions supported by this service
	 */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/*
	 * Additional information sent to service
	 */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/*
	 * Additional information sent to any broadcast receivers
	 */

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; // uses PlaylistStatus enum
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in an int before widening. It
     * applies only when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECONDS = 24 * 60 * 60 * 1000;

    /**
     * Static, so it outlives each service instance; it is written by the worker thread and read
     * and written by the static accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so after a cancel every later LOAD or EXPAND handled by this instance
     * reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Passes a max age of 0, which turns off the staleness test in loadPlaylist, so a saved
     * playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589847081_3f26c444ce_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    public Audioplayer_1589847081_3f26c444ce_PlaylistManager() {
        super("Audioplayer_1589847081_3f26c444ce_PlaylistManager");
    }

    @Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach a loader or
        // expander that onHandleIntent is still running.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued after stopSelf; onHandleIntent just ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onDestroy() {
		// During a save the loader is left alone, so a write in progress is not marked cancelled.
		if(status != PlaylistStatus.SAVING) {
	        if(loader != null && (loader.isLoading() || loader.isSaving())) {
		        loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
	        }
		}

    	if(expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
        }
    	super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        String action, filename, playlistId;
        String[] files = null, titles = null, descriptions = null;
        int files_res_id, titles_res_id, descriptions_res_id;
        Resources resources;

		if(intent != null) {
            action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
	            // Written before the filename is checked, so anyone polling isLoading sees the
	            // work has started.
	            setStatus(PlaylistStatus.LOADING);
	            filename = intent.getStringExtra(EXTRA_FILENAME);
	            long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE_MILLISECONDS);

                // If the filename is null, the error broadcast carries only the ERROR_LOADING
                // status.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

	            Playlist loaded = loadPlaylist(filename, maxage);
	            // Any of three cancel signals counts: the service flag, a cancelled loader, or an
	            // expander left in the field.
	            if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		            setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
		            return;
	            }

                if(loaded != null) {
                    broadcastPlaylistLoaded(loaded, filename);
                } else {
		            // The status sent here is whatever loadPlaylist set, for example STALE or
		            // NOT_FOUND, or still LOADING when the loader failed or was cancelled.
		            Intent failed = new Intent();
		            failed.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		            failed.addCategory(Intent.CATEGORY_DEFAULT);

		            /* Put information for broadcast */
		            failed.putExtra(EXTRA_STATUS, status.name());
		            failed.putExtra(EXTRA_FILENAME, filename);
		            broadcaster.sendBroadcast(failed);
                }
            } else if (ACTION_EXPAND.equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);
	            // Takes a local copy of the static field so the whole expansion works on one
	            // playlist, even if setCurrentPlaylist is called meanwhile.
	            Playlist current = currentPlaylist;
	            Playlist expanded = null;
	            String expandedFilename = null;
	            boolean saveAfterExpanded = false;
	            if(current == null) {
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, null);
		            return;
	            }
	            playlistId = current.id;
	            files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
	            // A null filename also passes this test. Save-after-expanding can then be
	            // requested, but savePlaylist ends in ERROR_SAVING.
	            if(!"".equals(expandedFilename)) {
		            saveAfterExpanded = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            }
	            if(cancelled) {
		            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            broadcastError(null, current.id);
		            return;
	            } else if(current != null && (resources = getResources()) != null) {
		            // Stored in the field so onStartCommand and onDestroy can cancel it.
		            expander = new Playlist.PlaylistExpander(current.id, current.name);
		            if(expander != null) {
			            files = resources.getStringArray(files_res_id);
			            titles = resources.getStringArray(titles_res_id);
			            descriptions = resources.getStringArray(descriptions_res_id);
                        String[] trackTypes = resources.getStringArray(track_types_res_id);

			            // The expanded playlist keeps the current playlist's load, shuffle and
			            // repeat modes and its owner.
			            expander.loadMode = current.loadMode;
                        expander.shuffleMode = current.shuffleMode;
                        expander.repeatMode = current.repeatMode;
                        expander.ownerClassName = current.ownerClassName;

			            // files, titles, descriptions and trackTypes are handed to expand side by
			            // side as parallel arrays.
			            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
		            }
	            }
	            // Checked after expand returns, because a cancel can arrive while it runs.
	            if(expander != null && expander.isCancelled()) {
		            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            broadcastError(null, playlistId);
		            return;
	            }

	            if(expanded != null) {
		            setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the new playlist before receivers are told; the broadcast
                    // call is what sets currentPlaylist.
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastPlaylistExpanded(expanded);
                    if(saveAfterExpanded) {
                        savePlaylist(expanded, expandedFilename);
                    }
	            } else {
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, playlistId);
	            }
            } else if (ACTION_SAVE.equals(action)) {
	            setStatus(PlaylistStatus.SAVING);
                // Uses whatever playlist is current; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
	            /* Cancellation is handled in onStartCommand() */
            }
		}
	}

	/**
	 * Counts EXPANDING as loading. The value comes from preferences, so it is the last status
	 * written, even after the service has stopped.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// Counts EXPANDING as saving too, because an expansion can end in a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences;
        preferences = wrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(preferences != null && preferences.contains("STATUS")) {
			// The stored text is turned back into the enum with valueOf. Only
			// writeStatusPreference writes this key, and it writes enum names.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null on cancel, failure, staleness or an I/O error; status shows which one. The age
     * is measured from a time taken before load runs.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        Playlist result = null;
        long now, age;

        // Stored in the field so a cancel request can set its state while loading.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                now = System.currentTimeMillis();
                loader.load(this, filename);

                /*
                 * Loading cancelled or failed
                 */
                if(loader.isCancelled() || loader.isFailed()) {
                    return result;
                }

                /*
                 * Check age
                 */
                age = now - loader.timestamp;
                // Example: with maxage 86,400,000 and a timestamp 90,000,000 ms before now, age
                // exceeds maxage and the result is STALE. A timestamp in the future gives a
                // negative age and is also stale.
                if(maxage > 0 && (age < 0 || age > maxage)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }

                /*
                 * OK
                 */
                result = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
	            AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                // Checked before IOException because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Every path except a successful save falls through to ERROR_SAVING and an error broadcast; a
     * null playlist or a null or empty filename goes there without trying to write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping this playlist, so onDestroy and cancel
            // act on the save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	/**
	 * Sets the field first, then the preference, so both in-process readers and readStatus callers
	 * see the same value.
	 */
	private void setStatus(final PlaylistStatus value) {
		status = value;
		writeStatusPreference("STATUS", value);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent loaded = new Intent();
		loaded.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
		loaded.addCategory(Intent.CATEGORY_DEFAULT);

		// currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get the
		// new one. A null playlist sends nothing.
		if(playlist != null) {
			/* Put playlist */
			currentPlaylist = playlist;

			/* Put information for broadcast */
			loaded.putExtra(EXTRA_FILENAME, filename);
			loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(loaded);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent expanded = new Intent();
		expanded.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
		expanded.addCategory(Intent.CATEGORY_DEFAULT);

		if(playlist != null) {
			/* Put playlist */
			currentPlaylist = playlist;

			/* Put information for broadcast */
			expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(expanded);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent saved = new Intent();
		saved.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);

		saved.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(saved);
	}

	private void writeStatusPreference(final String key, final PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the next step runs
				// on the worker thread.
				editor.commit();
			}
		}
	}

    /**
     * Carries the status as its enum name; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(PREFIX + "broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);

        error.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(error);
    }

    public static String getPrefix() {
        return PREFIX;
    }
}
