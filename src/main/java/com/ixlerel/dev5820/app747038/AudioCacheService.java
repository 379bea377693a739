/*
 * Keeps a map from remote audio URIs to local files and runs the work around it. Missing files are
 * downloaded through a separate downloader service, and the map is persisted through separate
 * loader, saver and updater services. Requests arrive either as start-command actions or as
 * AudioCacheApi calls through the binder. Results come back as local broadcasts, which the four
 * inner receivers turn into status changes on the current map; the map's status listener then
 * re-broadcasts them to the app. A static registry keyed by cache file name hands map objects to
 * the saver and loader, and a foreground count tracks started downloads so the map is saved and
 * the notification removed once the count drops to zero.
 */
package com.ixlerel.dev5820.app747038;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Capacity handed to each AudioCacheMap constructor call in this class; getDefaultCapacity
	 * exposes it to the rest of the package.
	 */
	private static final int DEFAULT_CAPACITY = 1024;

	/**
	 * Extra keys used both on incoming start commands and on the intents this service sends to the
	 * downloader, loader, saver and updater.
	 */
	public static final String FROM_URI = "com.ixlerel.dev5820.app747038.extra.FROM_URI";
	public static final String TO_PATH = "com.ixlerel.dev5820.app747038.extra.TO_PATH";
	public static final String FILENAME = "com.ixlerel.dev5820.app747038.extra.FILENAME";
	public static final String ACCEPT_HEADER = "com.ixlerel.dev5820.app747038.extra.ACCEPT_HEADER";
	public static final String AUTOPLAY = "com.ixlerel.dev5820.app747038.extra.AUTOPLAY";
	public static final String OVERWRITE = "com.ixlerel.dev5820.app747038.extra.OVERWRITE";
	public static final String ONLY_IF_CHANGED = "com.ixlerel.dev5820.app747038.extra.ONLY_IF_CHANGED";

	/**
	 * Tags a download with the cache file that was current when it started, so its result can be
	 * matched against the current map or routed to the updater for another file.
	 */
	public static final String AUDIO_CACHE_FILENAME = "com.ixlerel.dev5820.app747038.extra.AUDIO_CACHE_FILENAME";

	/**
	 * Marks a loader request made by loadAndMerge: its results are merged into the current map and
	 * the source file deleted, instead of replacing the current map.
	 */
	public static final String MERGE_AND_DELETE = "com.ixlerel.dev5820.app747038.extra.MERGE_AND_DELETE";

	/**
	 * Static and created lazily on the first registration with a non-empty name, so it is shared
	 * by every instance in the process and outlives onDestroy.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry = null;

	static int getDefaultCapacity() {
		return DEFAULT_CAPACITY;
	}

	/**
	 * An empty or null name is ignored and a null map removes the entry; ConcurrentHashMap rejects
	 * null values, so put is only reached with a real map.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() == 0)
			return;

		if (cacheRegistry == null)
			cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();

		if (map != null)
			cacheRegistry.put(filename, map);
		else
			cacheRegistry.remove(filename);
	}

	/**
	 * Returns null for an empty name, before any registration, or for a name never registered.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename == null || filename.length() == 0)
			return null;

		if (cacheRegistry == null)
			return null;

		return cacheRegistry.get(filename);
	}

	/**
	 * Stores a flag in the private preferences file "AudioCacheService" under "notfound_" plus the
	 * name, e.g. "notfound_old.cache", which loadAndMerge checks before asking the loader; apply
	 * writes it asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() == 0)
			return;
		final SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (sp == null) {
			return;
		}
		final SharedPreferences.Editor editor = sp.edit();
		if (editor != null) {
			editor.putBoolean("notfound_" + filename, true);
			editor.apply();
		}
	}

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	LocalBroadcastManager broadcaster;

	/**
	 * URIs whose downloads this service started or saw reported as DOWNLOADING; reset to null when
	 * emptied, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Name of the cache file currentCache belongs to; empty means none chosen yet, which
	 * setCurrentFile treats as the case that merges.
	 */
	private String currentFileName = "";
	/**
	 * Read by the saver receiver, which loads this name once a save ends and then clears it;
	 * loadCache also clears it when it starts loading the same name.
	 */
	private String nextFileName = "";
	/**
	 * Name of the save or load in flight, or "" when idle; startSaver and loadCache skip a request
	 * for the name already in flight, and the receivers ignore results for any other name.
	 */
	private String savingFileName;
	private String loadingFileName;
	/**
	 * isChanged compares these two stamps; the status listener and completed loads or merges move
	 * lastChangeTime, and only a SAVED result for the file being saved moves lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Number of outstanding foreground-notified downloads; result handlers lower it and clamp it
	 * at zero before saving and leaving the foreground.
	 */
	private int foregroundCount;
	private android.app.NotificationManager notificationManager;
	private android.support.v4.app.NotificationCompat.Builder notificationBuilder;
	private StatusListener statusListener;

	/**
	 * Creates the set on first use, because result handlers set it back to null when it empties.
	 */
	private void addPending(final String fromUri) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();

		pendingDownloads.add(fromUri);
	}

	private boolean isPending(final String fromUri) {
		return (pendingDownloads != null) && (fromUri != null) && (pendingDownloads.contains(fromUri));
	}

	/**
	 * Strictly greater: a change at 5000 ms and a save at 4000 ms counts as changed, while a
	 * change and a save both stamped 5000 ms does not.
	 */
	private boolean isChanged() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * If no map is registered under the name, creates an empty one, registers it and asks the
	 * loader to fill it; the loader's LOADED result for the current name calls back here with
	 * merge set. That later call finds the registered map, rebinds both listeners, and merges the
	 * previous current map into it when they are different objects.
	 */
	private void switchCurrent(String filename, boolean merge) {
		AudioCacheMap localNext = getCacheMap(filename);
		if (localNext == null) {
			localNext = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
			localNext.statusListener = cacheStatusListener;
			registerCacheMap(filename, localNext);
			loadCache(filename);
		} else {
			localNext.deleteListener = deleteListener;
			localNext.statusListener = cacheStatusListener;
			if (merge && (currentCache != null) && (localNext != currentCache)) {
				localNext.mergeFrom(currentCache);
			}
		}
		currentCache = localNext;
		currentFileName = filename;
	}

	/**
	 * Keeps the text after the last '/', or after the last backslash only when there is no '/':
	 * "/a/b/song.mp3" and "C:\x\y.mp3" give "song.mp3" and "y.mp3", "song.mp3" stays as is, and
	 * null gives "".
	 */
	private static String fileNameOf(String path) {
		if (path == null)
			return "";
		final int i = path.lastIndexOf('/');
		int k = (i < 0) ? path.lastIndexOf('\\') : i;
		if (k >= 0)
			path = path.substring(k + 1);
		return path;
	}

	/**
	 * Built once and reused, so PROGRESS updates and new downloads change text and progress on the
	 * same builder; the channel id matches the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {

		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Stamps lastChangeTime on every status change, so saveIfChanged later sees the map as dirty,
	 * then broadcasts the change and forwards it to statusListener when one is set.
	 */
	private StatusListener cacheStatusListener = new StatusListener() {
		@Override
		public void onStatusChanged(final String key, final CacheItem.CacheStatus status) {
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};
	/**
	 * Reports deletions the map carries out itself, as a DELETED broadcast on success or an ERROR
	 * broadcast naming the path on failure.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(final String fromUri, final String toPath, boolean success) {
			if (success) {
				broadcastDeleted(fromUri, toPath);
			} else {
				broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};
	/**
	 * Field initializers run in textual order, so deleteListener above is already set when this
	 * map is created; moving this line above it would pass null.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);

	/**
	 * Each bind gets a new ServiceBinder; returning true from onUnbind makes Android call onRebind
	 * for later binds instead of onBind.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before any receiver is registered or any broadcast is sent, since both go
		// through this local manager.
		broadcaster = LocalBroadcastManager.getInstance(AudioCacheService.this);

		notificationManager = (android.app.NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// From Android O on, notifications need an existing channel; this low-importance channel
		// has no badge, lights or vibration and is hidden on the lock screen.
		if (android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.O) {
			android.app.NotificationChannel channel = new android.app.NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), android.app.NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Swaps the shared EMPTY instance or a missing map for a fresh one, so the status listener
		// is never attached to the shared EMPTY object.
		if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
			currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
		}
		currentCache.statusListener = cacheStatusListener;

		// Each receiver is registered once per instance and listens for the result actions of one
		// helper service; the null checks keep a repeated onCreate from registering twice.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.ixlerel.dev5820.app747038.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.ixlerel.dev5820.app747038.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.ixlerel.dev5820.app747038.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.ixlerel.dev5820.app747038.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.ixlerel.dev5820.app747038.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.ixlerel.dev5820.app747038.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.ixlerel.dev5820.app747038.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.ixlerel.dev5820.app747038.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcaster.registerReceiver(saverReceiver, saverFilter);
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.ixlerel.dev5820.app747038.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.ixlerel.dev5820.app747038.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.ixlerel.dev5820.app747038.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.ixlerel.dev5820.app747038.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcaster.registerReceiver(loaderReceiver, loaderFilter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.ixlerel.dev5820.app747038.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.ixlerel.dev5820.app747038.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.ixlerel.dev5820.app747038.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcaster.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no late result touches the map after currentCache
		// is cleared below; saveIfChanged then registers the map before saving, so the saver can
		// still reach it through the registry.
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Dispatches on the action: START and SET_ITEM do nothing beyond starting the service, and
		// START_NOT_STICKY keeps Android from restarting the service after a kill unless a new
		// start arrives.
		final String action = intent.getAction();

		if (action.equals("com.ixlerel.dev5820.app747038.AudioCache.action.START")) {
		} else if (action.equals("com.ixlerel.dev5820.app747038.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra(FILENAME);
			// A missing or empty FILENAME extra falls back to the current file name, if one is
			// set.
			if (((filename == null) || filename.length() == 0) && (currentFileName != null) && (currentFileName.length() > 0)) {
				filename = currentFileName;
			}
			// With ONLY_IF_CHANGED set, the save only starts when isChanged holds; without it the
			// save always starts.
			if (!intent.getBooleanExtra(ONLY_IF_CHANGED, false) || isChanged()) {
				saveCache(filename);
			}
		} else if (action.equals("com.ixlerel.dev5820.app747038.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra(FILENAME);
			if (((filename == null) || filename.length() == 0) && (currentFileName != null) && (currentFileName.length() > 0)) {
				filename = currentFileName;
			}
			loadCache(filename);
		} else if (action.equals("com.ixlerel.dev5820.app747038.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.ixlerel.dev5820.app747038.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra(FROM_URI);
			final boolean overwrite = intent.getBooleanExtra(OVERWRITE, false);
			final boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev5820.app747038.extra.AUTOPLAY_INTENT");
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.ixlerel.dev5820.app747038.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra(FROM_URI);
			delete(fromUri);
		}

		return Service.START_NOT_STICKY;
	}

	/**
	 * Saves the current map under the given name, which may differ from currentFileName.
	 */
	private void saveCache(String filename) {
		startSaver(filename, currentCache);
	}

	private void saveIfChanged() {
		if (isChanged()) {
			startSaver(currentFileName, currentCache);
		}
	}


	/**
	 * Skips an empty name or the name already being loaded; loadingFileName is set before the
	 * loader starts, so a second request for the same name is dropped until a result clears it.
	 */
	void loadCache(String filename) {
		if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFileName)) {
			// Start the AudioCacheLoader.
			final Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loaderIntent.putExtra(FILENAME, filename);
			AudioCacheService.this.loadingFileName = filename;
			AudioCacheService.this.startService(loaderIntent);

			if (filename.equals(nextFileName)) {
				nextFileName = "";
			}
		}
	}

	/**
	 * Registers the map under the name first, so the saver can fetch it by name with getCacheMap;
	 * startForegroundService expects the started service to call startForeground soon after on
	 * Android O and later.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		if ((filename != null) && (filename.length() > 0) && (map != null) && !filename.equals(savingFileName)) {
			// Start the AudioCacheSaver.
			final Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			registerCacheMap(filename, map);
			saverIntent.putExtra(FILENAME, filename);
			AudioCacheService.this.savingFileName = filename;
			ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
		}
	}

	@Override
	public boolean download(String fromUri) {
		return startDownload(fromUri, false, false, null);
	}

	@Override
	public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

		if (isPending(fromUri)) {
			return true;
		}

		if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
			// Is the item available in cache already?
			if (!overwrite && currentCache.isCached(fromUri)) {
				String filePath = currentCache.getFilePath(fromUri);
				if (new File(filePath).exists()) {
					currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
					broadcastAlreadyCached(fromUri, filePath);
					return true;
				}
			}
			// Without a network nothing is queued and the item's status is left unchanged.
			if (NetworkUtils.isNetworkAvailable()) {
				currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
				// File is missing in the cache.

				// Ensure the cache directory exists.
				new File(currentCache.getDirectory()).mkdirs();

				// Set the file name for download.
				String toPath = currentCache.getDownloadPath(fromUri);
				// TO_PATH below is read back through getFilePath after setPath, so the downloader
				// gets the path in whatever form the map returns for the stored one.
				currentCache.setPath(fromUri, toPath);

				// Start the file downloader.
				final Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
				downloaderIntent.putExtra(FROM_URI, fromUri);
				downloaderIntent.putExtra(AudioCacheService.TO_PATH, currentCache.getFilePath(fromUri));
				downloaderIntent.putExtra(ACCEPT_HEADER, "audio/*");
				downloaderIntent.putExtra(AUTOPLAY, autoplay);
				// If the current file changes before the result arrives, this name no longer
				// matches and the DOWNLOADED result is routed to the updater for that file.
				downloaderIntent.putExtra(AudioCacheService.AUDIO_CACHE_FILENAME, currentFileName);
				downloaderIntent.putExtra("com.ixlerel.dev5820.app747038.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloaderIntent.putExtra("com.ixlerel.dev5820.app747038.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The caller's overwrite flag only bypasses the cache check above; the downloader
				// is always sent false.
				downloaderIntent.putExtra(OVERWRITE, false);
				// Do not try to download web pages.
				ArrayList<String> unacceptableTypes = new ArrayList<>();
				unacceptableTypes.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.ixlerel.dev5820.app747038.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				// Only a download that is started goes foreground: its result takes the count back.
				startForegroundNotification(getNotificationBuilder()
						.setContentText("")
						.build());
				AudioCacheService.this.startService(downloaderIntent);

				addPending(fromUri);

				return true;
			}
		}
		return false;
	}

	@Override
	public void cancelDownload(String fromUri) {
		if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
			final CacheItem.CacheStatus status = currentCache.getStatus(fromUri);
			if (status == CacheItem.CacheStatus.QUEUED ||
					status == CacheItem.CacheStatus.DOWNLOADING) {
				final Intent cancelIntent = new Intent("com.ixlerel.dev5820.app747038.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra(FROM_URI, fromUri);
				cancelIntent.putExtra("com.ixlerel.dev5820.app747038.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra(AudioCacheService.AUDIO_CACHE_FILENAME, currentFileName);
				startService(cancelIntent);
			}
		}
	}

	@Override
	public boolean delete(final String fromUri) {
		if ((currentCache == null) || (fromUri == null) || (fromUri.length() == 0)) {
			return false;
		}
		if (!NetworkUtils.isNetworkAvailable()) {
			return false;
		}
		if (!currentCache.isCached(fromUri)) {
			return false;
		}
		final String filePath = currentCache.getFilePath(fromUri);
		if (filePath != null && filePath.length() > 0) {
			if (new File(filePath).exists()) {
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onDeleted(boolean success) {
						if (success) {
							currentCache.setAvailable(fromUri, false);
							currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
							broadcastDeleted(fromUri, filePath);
						} else {
							broadcastError(fromUri, getString(R.string.unable_to_delete_file, filePath));
						}
					}
				}).execute(filePath);
			} else {
				currentCache.setAvailable(fromUri, false);
				currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
			}
		}
		return true;
	}

	@Override
	public void setCurrentFile(String filename) {
		if (filename.length() > 0) {
			if (currentCache != null) {
				if (filename.equals(currentFileName)) {
					return;
				}
				if ((currentFileName == null) || (currentFileName.length() <= 0)) {
					switchCurrent(filename, true);
					return;
				}
				registerCacheMap(currentFileName, currentCache);
				saveCache(currentFileName);
			}
			switchCurrent(filename, false);
		}
	}

	@Override
	public void loadAndMerge(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sp != null) {
				notFound = sp.getBoolean("notfound_" + filename, false);
			}
			if (notFound) {
				return;
			}
			if (!filename.equals(currentFileName)) {
				final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				intent.putExtra(FILENAME, filename);
				intent.putExtra(AudioCacheService.MERGE_AND_DELETE, true);
				AudioCacheService.this.startService(intent);
			}
		}
	}

	/**
	 * This method and the delegates below fall back to false, "" or CacheItem.empty(), or do
	 * nothing, while currentCache is null, as it is after onDestroy.
	 */
	public boolean contains(String key) {
		return (currentCache != null) && currentCache.contains(key);
	}

	/**
	 * A stored cache path resolved against the cache directory; an absolute path stays as it is.
	 */
	public String getCacheFilePath(String path) {
		// With cache directory "/d/cache", "song.mp3" becomes "/d/cache/song.mp3".
		return new File(path).isAbsolute() ? path : new File(getCacheDirectory(), path).getPath();
	}

	@Override
	public boolean isCached(String key) {
		return (currentCache != null) && currentCache.isCached(key);
	}

	@Override
	public String getFilePath(String key) {
		return (currentCache != null) ? currentCache.getFilePath(key) : "";
	}

	@Override
	public String getTempPath(String key) {
		return (currentCache != null) ? currentCache.getTempPath(key) : "";
	}

	@Override
	public CacheItem getItem(String key) {
		return (currentCache != null) ? currentCache.getItem(key) : CacheItem.empty();
	}

	@Override
	public void setAvailable(String key, boolean available) {
		if (currentCache != null) {
			currentCache.setAvailable(key, available);
		}
	}

	@Override
	public void setProgress(String key, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(key, progress);
		}
	}

	@Override
	public void setProgress(String key, int progress, final CacheItem.CacheStatus status) {
		if (currentCache != null) {
			currentCache.setProgress(key, progress, status);
		}
	}

	@Override
	public void setStatus(final String key, final CacheItem.CacheStatus status) {
		if (currentCache != null) {
			currentCache.setStatus(key, status);
		}
	}

	@Override
	public String getCacheDirectory() {
		return (currentCache != null) ? currentCache.getDirectory() : "";
	}

	/**
	 * Each call raises the count; every call uses the same notification id, so repeated downloads
	 * replace one notification instead of stacking new ones.
	 */
	private void startForegroundNotification(Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * All outgoing broadcasts go through the LocalBroadcastManager with CATEGORY_DEFAULT, so they
	 * reach only receivers registered in this process.
	 */
	void broadcastDownloaded(String fromUri, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app747038.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FROM_URI, fromUri);
		intent.putExtra(TO_PATH, toPath);
		broadcaster.sendBroadcast(intent);
	}

	void broadcastAlreadyCached(String fromUri, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app747038.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FROM_URI, fromUri);
		intent.putExtra(TO_PATH, toPath);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The status travels as its enum name and the item key under the FILE extra.
	 */
	void broadcastStatusChange(final String key, final CacheItem.CacheStatus status) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app747038.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5820.app747038.extra.STATUS", status.name());
		intent.putExtra("com.ixlerel.dev5820.app747038.extra.FILE", key);
		broadcaster.sendBroadcast(intent);
	}

	void broadcastDeleted(String fromUri, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app747038.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FROM_URI, fromUri);
		intent.putExtra(TO_PATH, toPath);
		broadcaster.sendBroadcast(intent);
	}

	void broadcastCancelled(String file) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app747038.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, file);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Sends an ERROR broadcast whose FILE extra is an empty string.
	 */
	void broadcastError() {
		broadcastError("");
	}

	void broadcastError(String file) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app747038.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5820.app747038.extra.FILE", file);
		broadcaster.sendBroadcast(intent);
	}

	void broadcastError(String key, String errorMessage) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app747038.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5820.app747038.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.ixlerel.dev5820.app747038.extra.FILE", key);
		broadcaster.sendBroadcast(intent);
	}

	void broadcastLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app747038.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Applies downloader results to the current map when the result's cache file name is current
	 * or the URI is already in the current map, and ignores them otherwise. currentCache is
	 * non-null here because this receiver is unregistered before onDestroy clears it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String fromUri, toPath, filename, errorMessage;
			final boolean currentCacheListMatched;
			filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME);
			currentCacheListMatched = filename != null && filename.equals(currentFileName);
			if ("com.ixlerel.dev5820.app747038.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				if ((fromUri = intent.getStringExtra(AudioCacheService.FROM_URI)) != null) {
					if ((fromUri.length() > 0) && (currentCacheListMatched || currentCache.contains(fromUri))) {
						toPath = intent.getStringExtra(AudioCacheService.TO_PATH);
						currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
						// Recording the URI as pending makes startDownload return early for it and
						// lets the later result clear it.
						addPending(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}
			if ("com.ixlerel.dev5820.app747038.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				if ((fromUri = intent.getStringExtra(AudioCacheService.FROM_URI)) != null) {
					if (fromUri.length() > 0) {
						if (currentCacheListMatched || currentCache.contains(fromUri)) {
							toPath = intent.getStringExtra(AudioCacheService.TO_PATH);
							currentCache.setAvailable(fromUri, true);
							currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
							if (intent.getBooleanExtra(AUTOPLAY, false)) {
								final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev5820.app747038.extra.AUTOPLAY_INTENT");
								if (autoplayIntent != null) {
									try {
										autoplayIntent.send();
									} catch (PendingIntent.CanceledException e) {
									}
								}
							}
							// Read before the URI is removed from the set below, because removing
							// it first would always make isPending false.
							boolean isPending = currentCacheListMatched || isPending(fromUri);
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							broadcastDownloaded(fromUri, toPath);
							// Two started downloads give a count of 2: the first result brings it
							// to 1 and the notification stays, and the second brings it to 0,
							// saves a changed map and removes the notification.
							if (isPending) {
								foregroundCount--;
								if (foregroundCount <= 0) {
									foregroundCount = 0;
									saveIfChanged();
									stopForeground(true);
								}
							}
						}
						if (!currentCacheListMatched) {
							// The download belongs to another cache file; let the updater record it there.
							toPath = intent.getStringExtra(TO_PATH);
							if (filename != null && !filename.isEmpty() &&
									fromUri != null && !fromUri.isEmpty() &&
									toPath != null && !toPath.isEmpty()) {
								final Intent updaterIntent = new Intent("com.ixlerel.dev5820.app747038.AudioCacheUpdater.action.SET_DOWNLOADED", null,
										getApplicationContext(), AudioCacheUpdater.class);
								if (intent != null) {
									// Copies every extra of the downloader result, so AUTOPLAY and
									// the autoplay intent reach the updater, before KEY and PATH
									// are added; a URI that is also in the current map is updated
									// both above and in its own file.
									updaterIntent.putExtras(intent.getExtras());
								}
								updaterIntent.putExtra(AUDIO_CACHE_FILENAME, filename);
								updaterIntent.putExtra("com.ixlerel.dev5820.app747038.extra.KEY", fromUri);
								updaterIntent.putExtra("com.ixlerel.dev5820.app747038.extra.PATH", toPath);
								ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
							}
						}
					}
				}
			}
			// Updates the foreground notification in place, since it uses the same id, showing the
			// target file name and the byte counts as progress.
			if ("com.ixlerel.dev5820.app747038.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final long downloadedBytes, totalBytes;
				if ((fromUri = intent.getStringExtra(AudioCacheService.FROM_URI)) != null) {
					if ((fromUri.length() > 0) && (currentCacheListMatched || currentCache.contains(fromUri))) {
						downloadedBytes = intent.getLongExtra("com.ixlerel.dev5820.app747038.extra.PROGRESS_BYTES", 0);
						totalBytes = intent.getLongExtra("com.ixlerel.dev5820.app747038.extra.TOTAL_BYTES", 0);
						toPath = intent.getStringExtra(TO_PATH);
						final String downloadingFileName = (toPath != null) ? fileNameOf(toPath) : "";

						final Notification notification = getNotificationBuilder()
								.setContentText(downloadingFileName)
								.setProgress((int)totalBytes, (int)downloadedBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			// A cancelled download gets status CANCELLED and, when tracked, is removed from the
			// pending set and lowers the foreground count like a finished one.
			if ("com.ixlerel.dev5820.app747038.FileDownloader.broadcast.CANCELLED".equals(action)) {
				if ((fromUri = intent.getStringExtra(AudioCacheService.FROM_URI)) != null) {
					if ((fromUri.length() > 0) && (currentCacheListMatched || currentCache.contains(fromUri))) {
						currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
						if (currentCacheListMatched || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.ixlerel.dev5820.app747038.FileDownloader.broadcast.ERROR".equals(action)) {
				if ((fromUri = intent.getStringExtra(AudioCacheService.FROM_URI)) != null) {
					if ((fromUri.length() > 0) && (currentCacheListMatched || currentCache.contains(fromUri))) {
						currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
						// A non-empty message is broadcast with the item key; a missing or empty
						// one falls back to the generic error with an empty file.
						if ((errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app747038.extra.ERROR_MESSAGE")) != null) {
							if (errorMessage.length() > 0) {
								broadcastError(fromUri, errorMessage);
							} else {
								broadcastError();
							}
						} else {
							broadcastError();
						}
						if (currentCacheListMatched || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on results for the name in savingFileName, so results for a save started under
	 * another name are ignored; every handled outcome clears that name and then loads
	 * nextFileName, if one is set.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev5820.app747038.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra(AudioCacheService.FILENAME);
				if ((filename != null) && filename.equals(savingFileName)) {
					// Only a successful save moves lastSaveTime, so after a cancelled or failed
					// save isChanged still holds and a later saveIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					AudioCacheService.this.savingFileName = "";
					if ((nextFileName != null) && (nextFileName.length() > 0)) {
						loadCache(nextFileName);
						nextFileName = "";
					}
				}
			} else if ("com.ixlerel.dev5820.app747038.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(AudioCacheService.FILENAME);
				if ((filename != null) && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					AudioCacheService.this.savingFileName = "";
					if ((nextFileName != null) && (nextFileName.length() > 0)) {
						loadCache(nextFileName);
						nextFileName = "";
					}
				}
			} else if ("com.ixlerel.dev5820.app747038.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(AudioCacheService.FILENAME);
				if ((filename != null) && filename.equals(savingFileName)) {
					broadcastError();
					AudioCacheService.this.savingFileName = "";
					if ((nextFileName != null) && (nextFileName.length() > 0)) {
						loadCache(nextFileName);
						nextFileName = "";
					}
				}
			}
		}
	}

	/**
	 * A merge load goes through mergeCache and leaves loadingFileName untouched, since
	 * loadAndMerge never set it; a plain load is used only while its name is still current, and is
	 * taken through switchCurrent so entries from the previous map object are merged in.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev5820.app747038.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra(AudioCacheService.FILENAME);
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra(MERGE_AND_DELETE, false)) {
						if (mergeCache(filename)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFileName)) {
						switchCurrent(filename, true);
						if (filename.equals(nextFileName)) {
							nextFileName = "";
						}
						// The stamp marks the merged map as changed, so the next saveIfChanged
						// writes it back.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						AudioCacheService.this.loadingFileName = "";
					}
				}
			} else if ("com.ixlerel.dev5820.app747038.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(AudioCacheService.FILENAME);
				if ((filename != null) && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					AudioCacheService.this.loadingFileName = "";
				}
			} else if ("com.ixlerel.dev5820.app747038.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra(AudioCacheService.FILENAME);
				if (intent.getBooleanExtra(MERGE_AND_DELETE, false)) {
					// Remember the missing file so that it is not merged again.
					markNotFound(AudioCacheService.this, filename);
				} else if ((filename != null) && filename.equals(loadingFileName)) {
					broadcastError();
					AudioCacheService.this.loadingFileName = "";
				}
			} else if ("com.ixlerel.dev5820.app747038.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(AudioCacheService.FILENAME);
				// Errors on merge loads set no flag, so a later loadAndMerge for the same name
				// asks the loader again.
				if (!intent.getBooleanExtra(MERGE_AND_DELETE, false)) {
					if ((filename != null) && filename.equals(loadingFileName)) {
						broadcastError();
						AudioCacheService.this.loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the updater's results for downloads that belonged to another cache file: on SAVED it
	 * fires the autoplay intent and always broadcasts DOWNLOADED, and only a pending key lowers
	 * the foreground count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String key, path;
			if ("com.ixlerel.dev5820.app747038.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				key = intent.getStringExtra("com.ixlerel.dev5820.app747038.extra.KEY");
				if (key != null && key.length() > 0) {
					path = intent.getStringExtra("com.ixlerel.dev5820.app747038.extra.PATH");
					final boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
					if (autoplay) {
						final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev5820.app747038.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.ixlerel.dev5820.app747038.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				key = intent.getStringExtra("com.ixlerel.dev5820.app747038.extra.KEY");
				if ((key != null) && (key.length() > 0) && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.ixlerel.dev5820.app747038.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra("com.ixlerel.dev5820.app747038.extra.KEY");
				if ((key != null) && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Needs the loader to have registered the loaded map under fileName. Returns false for an
	 * empty name, the current name, or no registered map. Otherwise the current entries are merged
	 * into the loaded map, which becomes current under currentFileName; the source file in the
	 * app's private file area is deleted, the name is flagged as not found and dropped from the
	 * registry.
	 */
	boolean mergeCache(String fileName) {
		if ((fileName == null) || (fileName.length() <= 0) || fileName.equals(currentFileName)) {
			return false;
		}
		AudioCacheMap cache = getCacheMap(fileName);
		if (cache == null) {
			return false;
		}
		if (cache != null) {
			cache.deleteListener = deleteListener;
			cache.statusListener = cacheStatusListener;
			if ((cache != currentCache) && (currentCache != null)) {
				cache.mergeFrom(currentCache);
			}
			currentCache = cache;
			// With no current name set, registerCacheMap ignores the empty name and the adopted
			// map stays unregistered until a save or switch registers it.
			registerCacheMap(currentFileName, currentCache);
		}
		final File file = getFileStreamPath(fileName);
		final String filePath = file.getAbsolutePath();
		if (file.exists()) {
			FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onDeleted(boolean success) {
					// Nothing to do once the merged cache file is deleted.
				}
			});
			task.execute(filePath);
		}
		// The flag keeps loadAndMerge from asking the loader for this file again, even while the
		// asynchronous delete is still running.
		markNotFound(this, fileName);
		if (cacheRegistry != null) {
			cacheRegistry.remove(fileName);
		}
		return true;
	}

	/**
	 * Tells listeners that a URI in the current map has started downloading and names the target
	 * path.
	 */
	void broadcastDownloading(String fromUri, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app747038.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FROM_URI, fromUri);
		intent.putExtra(TO_PATH, toPath);
		broadcaster.sendBroadcast(intent);
	}

	void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app747038.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
}
