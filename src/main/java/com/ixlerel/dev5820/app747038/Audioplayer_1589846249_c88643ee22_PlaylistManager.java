/*
 * Runs playlist loading, expanding and saving as queued intents on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step writes its PlaylistStatus both
 * to a volatile field and to private shared preferences, so the static isLoading, isSaving and
 * isExpanding checks can read progress from any context. The loaded or expanded playlist is kept
 * in a static field that the app shares, and ACTION_SAVE writes whatever that field holds.
 * Cancellation arrives through onStartCommand on the main thread, which marks the running loader
 * and expander so the worker's checks see it.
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

public class Audioplayer_1589846249_c88643ee22_PlaylistManager
extends IntentService
{
	private static final String PACKAGE_PREFIX =
		"com.ixlerel.dev5820.app747038.Audioplayer_1589846249_c88643ee22";
	private static final String ACTION_PREFIX =
		PACKAGE_PREFIX + ".PlaylistManager.action.";
	private static final String BROADCAST_PREFIX =
		PACKAGE_PREFIX + ".PlaylistManager.broadcast.";
	/**
	 * Extras use a shorter prefix than actions and broadcasts, so senders must use these constants
	 * rather than building keys from getPrefixString().
	 */
	private static final String EXTRA_PREFIX =
		"com.ixlerel.dev5820.app747038.PlaylistManager.extra.";

	public static final String
		ACTION_LOAD = ACTION_PREFIX + "LOAD",
		ACTION_SAVE = ACTION_PREFIX + "SAVE",
		ACTION_EXPAND = ACTION_PREFIX + "EXPAND",
		ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	public static final String
		EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
		EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";

	/**
	 * The worker thread writes this while onDestroy reads it on the main thread, hence volatile;
	 * broadcastError and the not-loaded broadcast send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String PREFS_NAME =
		PACKAGE_PREFIX + ".PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance; successful loads and expansions and
	 * setCurrentPlaylist set it, and it is the source for expand and save.
	 */
	private static Playlist currentPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager
		localBroadcastManager;
	/**
	 * The operation in progress keeps its loader and expander here so that onStartCommand and
	 * onDestroy on the main thread can cancel the same instances the worker is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by ACTION_CANCEL and never reset on this instance, so any later load or expand handled
	 * by it ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates an Intent that will start the playlist loading process
	 * with the specified filename and a maximum age of 0 milliseconds.
	 *
	 * With a maximum age of 0 milliseconds, the PlaylistManager will
	 * load this playlist regardless of its age.
	 *
	 * @param filename The filename of the playlist.
	 * @return The intent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(
			ACTION_LOAD, null, context,
			Audioplayer_1589846249_c88643ee22_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Attempts to load the specified playlist if it is not too old.
	 *
	 * @param maxage The maximum age of the playlist in milliseconds if
	 * greater than 0. If the playlist is older than the specified
	 * maximum age, the playlist will not be loaded. Otherwise, the
	 * playlist will be loaded.
	 *
	 * @return The playlist or null if it is not loaded or loading
	 * failed.
	 */
	private Playlist loadPlaylist(String filename, long maxage)
	{
		Playlist result = null;
		PlaylistStatus error = null;

		long pllTimestamp = -1L;
		long difftime = -1L;

		// The loader is stored in the field before load runs, so a cancel can mark it while the
		// file is being read.
		loader = new Playlist.PlaylistLoader();

		if(loader != null)
			try
			{
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled or failed load returns null without touching status; it stays
				// LOADING as onHandleIntent set it, and onHandleIntent decides what to report.
				if(loader.isCancelled() || loader.isFailed())
					return null;

				pllTimestamp = loader.timestamp;
				difftime = now - pllTimestamp;

				// A timestamp in the future gives a negative difference and also counts as stale.
				// Example: maxage 86400000 with a file saved 90000000 ms ago gives difftime
				// 90000000 > maxage, so STALE and null; a maxage of 0 skips the check.
				if((maxage > 0)
					&& ((difftime < 0) || (difftime > maxage))
				) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				result = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified here, before onHandleIntent sends the loaded broadcast.
				AudioService.onPlaylistLoaded(result);
			} catch(FileNotFoundException ex) {
				error = PlaylistStatus.NOT_FOUND;
			} catch(IOException ex) {
				ex.printStackTrace();
				error = PlaylistStatus.ERROR_LOADING;
			}

		if(error != null)
			setStatus(error);

		return result;
	}

	/**
	 * Returns UNKNOWN when no status was ever persisted; Enum.valueOf throws
	 * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);

		if((prefs != null) && prefs.contains(PREFS_KEY_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
				PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	public static String getPrefixString()
	{
		return PACKAGE_PREFIX + ".PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or empty filename fails at once with ERROR_SAVING and an error broadcast;
	 * otherwise the status moves from SAVING to SAVED or ERROR_SAVING, and a matching broadcast is
	 * sent.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if((playlist == null) || (filename == null)
			|| "".equals(filename)
		) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replacing the loader field lets a cancel reach this save; onDestroy leaves it alone
		// while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if(loader == null)
			return;

		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch(IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes the preferences synchronously on the calling thread, so the static readers
	 * see the new status once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(PREFS_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);

		if(prefs != null)
		{
			SharedPreferences.Editor prefedit = prefs.edit();

			if(prefedit != null)
			{
				prefedit.putString(key, value.name());
				prefedit.commit();
			}
		}
	}

	/**
	 * The current status goes into EXTRA_STATUS, so callers set the failing status before calling;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		if(playlist_id != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here and also in isSaving, so during an expansion both checks return true.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING);
	}

	public Audioplayer_1589846249_c88643ee22_PlaylistManager()
	{
		super("Audioplayer_1589846249_c88643ee22_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager
			.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// An active load, or a save while status is not SAVING, is marked CANCELLED; a pending or
		// running expansion is cancelled too.
		if((status != PlaylistStatus.SAVING) && (loader != null))
			if(loader.isLoading() || loader.isSaving())
				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;

		if((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;

		final String action = intent.getAction();
		Intent broadcastIntent = null;

		if(ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Without the extra the max age defaults to one day (86400000 ms); createLoadIntent
			// passes 0 so the file loads whatever its age.
			long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				86400000L);

			if((filename == null) || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxage);

			// A cancel before or during loading overrides the result: the playlist is discarded
			// and CANCELLED_LOADING is reported as an error.
			if(!cancelled
				&& ((loader == null) || !loader.isCancelled())
				&& ((expander == null) || !expander.isCancelled())
			) {
				if(playlist != null)
				{
					if(playlist != null)
					{
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);

						localBroadcastManager.sendBroadcast(broadcastIntent);
					}

					return;
				}

				// Reached when loadPlaylist returned null; EXTRA_STATUS carries the status it
				// left, such as STALE, NOT_FOUND, ERROR_LOADING or LOADING.
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
				return;
			}

			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
		}

		if(ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = currentPlaylist;

			if(playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlist_id = playlist.id;

			// Each string array is later looked up by the resource id taken from the intent; a
			// missing extra gives id 0.
			int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

			int descriptions_res_id = intent.getIntExtra(
				EXTRA_DESCRIPTIONS_RES_ID, 0);

			int track_types_res_id = intent.getIntExtra(
				EXTRA_TRACK_TYPES_RES_ID, 0);

			int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			boolean save_after_expanding = false;

			// Only an empty filename blocks saving; a null filename passes this test, and
			// savePlaylist then reports ERROR_SAVING.
			if(!"".equals(filename))
				save_after_expanding = intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expanded = null;

			if(cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if(playlist != null)
			{
				Resources res = getResources();

				if(res != null)
				{
					expander = new Playlist.PlaylistExpander(playlist.id,
						playlist.name);

					if(expander != null)
					{
						String[] files = res.getStringArray(files_res_id);

						String[] titles = res.getStringArray(titles_res_id);

						String[] descriptions = res.getStringArray(
							descriptions_res_id);

						String[] track_types =
							res.getStringArray(track_types_res_id);

						// The current playlist's load, shuffle and repeat modes and its owner
						// class are copied onto the expander before expand runs.
						expander.loadMode = playlist.loadMode;
						expander.shuffleMode = playlist.shuffleMode;
						expander.repeatMode = playlist.repeatMode;
						expander.ownerClassName = playlist.ownerClassName;

						expanded = expander.expand(files, titles,
							descriptions, track_types).build();
					}
				}
			}

			// Checked after expand returns, since a cancel from onStartCommand can arrive while
			// expand runs on this thread.
			if((expander != null) && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist_id);
				return;
			}

			// AudioService hears of the expanded playlist before the broadcast goes out and before
			// currentPlaylist is replaced.
			if(expanded != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlist_id);
				return;
			}

			if(expanded != null)
			{
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expanded;

				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
					expanded.id);

				localBroadcastManager.sendBroadcast(broadcastIntent);
			}

			// The optional save runs after the expanded broadcast and moves the status on to
			// SAVING and then SAVED or ERROR_SAVING.
			if(save_after_expanding)
				savePlaylist(expanded, filename);

			return;
		}

		if(ACTION_SAVE.equals(action))
		{
			// savePlaylist sets SAVING again and turns a null currentPlaylist or missing filename
			// into ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist,
				intent.getStringExtra(EXTRA_FILENAME));
		} else if(ACTION_CANCEL.equals(action))
			; // cancellation is handled in onStartCommand()
	}

	/**
	 * Runs on the main thread as each intent arrives and before super queues it for
	 * onHandleIntent, so a cancel reaches the loader or expander in use now instead of waiting
	 * behind it; the CANCEL intent is still queued and does nothing there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if(loader != null)
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;

				if(expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
