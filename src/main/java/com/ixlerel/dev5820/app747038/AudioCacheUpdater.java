/*
 * Records that one audio cache entry has been downloaded. On a SET_DOWNLOADED request it loads a
 * cache map file, sets the entry's path, marks it available with status DOWNLOADED, and writes the
 * map back. The outcome is reported in-process as SAVED, CANCELLED or ERROR, with the request's
 * extras copied. onStartCommand, on the main thread, enters the foreground on API 26+ and handles
 * CANCEL by signalling the current load or save. Requests are handled one at a time by
 * onHandleIntent on the worker. The volatile task and isForeground fields carry that state between
 * the two threads.
 */
package com.ixlerel.dev5820.app747038;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that marks an entry of an audio cache map as
 * downloaded and saves the map again.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Same channel and notification id as AudioCacheSaver, so both services post under one
     * channel.
     */
    private static String channelId = "audio_cache";

    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcaster;
    /**
     * Signal for whichever phase, load or save, is running on the worker. It is read on the main
     * thread by CANCEL handling and onDestroy, so it is volatile.
     */
    private volatile Cancellable task;
    /**
     * Set only where startForeground is called, which happens on API 26+. Each exit path therefore
     * stops the foreground only if it was entered.
     */
    private volatile boolean isForeground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels whichever phase is running when the service is torn down. The worker holds its
        // own local reference to test afterwards.
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Any other action, including a CANCEL that reaches the queue, skips all work and only
            // leaves the foreground at the end.
            if ("com.ixlerel.dev5820.app747038.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String cacheFilename = intent.getStringExtra("com.ixlerel.dev5820.app747038.extra.AUDIO_CACHE_FILENAME");
                // Filename, key and path must each be non-null and non-empty. The first one that
                // fails ends the request with ERROR and nothing is loaded or saved.
                if (cacheFilename == null || cacheFilename.length() <= 0) {
                    broadcastError(intent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }
                final String key = intent.getStringExtra("com.ixlerel.dev5820.app747038.extra.KEY");
                if (key == null || key.length() <= 0) {
                    broadcastError(intent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }
                final String path = intent.getStringExtra("com.ixlerel.dev5820.app747038.extra.PATH");
                if (path == null || path.length() <= 0) {
                    broadcastError(intent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }

                // The map starts as a new instance. When the file is not found, this instance gets
                // the entry set below and is saved.
                final AudioCacheMap map = new AudioCacheMap();

                // Load and save each keep their own signal: onDestroy clears the field while they
                // may run.
                final Cancellable loading = task = new CancelSignal();
                try {
                    map.load(this, cacheFilename, loading);

                    // Once load returns, a cancelled signal means the entry is not updated,
                    // nothing is saved, and CANCELLED is reported.
                    if (loading.isCancelled()) {
                        broadcastCancelled(intent);
                        task = null;
                        if (isForeground) {
                            stopForeground(true);
                            isForeground = false;
                        }
                        return;
                    } else {
                        // The field is cleared once the load finishes. A CANCEL arriving before
                        // the save starts then finds nothing to cancel, rather than signalling the
                        // finished load.
                        task = null;
                    }
                } catch (FileNotFoundException fnse) {
                    // a missing cache file is not an error here
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(intent);
                    task = null;
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }

                // Path, availability and status are set on the entry addressed by key, and they
                // reach the file only through the save below.
                map.setPath(key, path);

                map.setAvailable(key, true);

                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                if (cacheFilename != null && cacheFilename.length() > 0) {
                    final Cancellable saving = task = new CancelSignal();
                    try {
                        map.save(this, cacheFilename, saving);
                        final Intent e;
                        // As with the load, the signal decides whether CANCELLED or SAVED is
                        // reported after save returns.
                        if (saving.isCancelled()) {
                            broadcastCancelled(intent);
                            if (isForeground) {
                                stopForeground(true);
                                isForeground = false;
                            }
                            return;
                        } else {
                            task = null;
                            e = new Intent();
                            e.setAction("com.ixlerel.dev5820.app747038.AudioCacheUpdater.broadcast.SAVED");
                            e.addCategory(Intent.CATEGORY_DEFAULT);
                            if (intent != null) {
                                // Copying the request's extras lets receivers tell which key and
                                // cache file the result concerns.
                                e.putExtras(intent.getExtras());
                            }
                            broadcaster.sendBroadcast(e);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        broadcastError(intent);
                        if (isForeground) {
                            stopForeground(true);
                            isForeground = false;
                        }
                        return;
                    }
                } else {
                    broadcastError(intent);
                }
            }
        }
        // Reached after a successful save or an ignored action. It removes the notification until
        // the next request posts it again.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    /**
     * Sends ERROR in-process through LocalBroadcastManager with the request's extras attached. It
     * is used for missing extras and for load or save failures.
     */
    private void broadcastError(Intent intent) {
        final Intent in = new Intent();
        in.setAction("com.ixlerel.dev5820.app747038.AudioCacheUpdater.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            in.putExtras(intent.getExtras());
        }
        broadcaster.sendBroadcast(in);
    }

    /**
     * Same as broadcastError but with the CANCELLED action; used when a load or save returns with
     * its signal cancelled.
     */
    private void broadcastCancelled(Intent intent) {
        final Intent e = new Intent();
        e.setAction("com.ixlerel.dev5820.app747038.AudioCacheUpdater.broadcast.CANCELLED");
        e.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            e.putExtras(intent.getExtras());
        }
        broadcaster.sendBroadcast(e);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // From API 26, startForeground must be called promptly, so every non-null start posts
            // the notification before its action is looked at.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                isForeground = true;
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            // CANCEL signals the current phase from the main thread. Unlike AudioCacheSaver, this
            // path still hands the intent to IntentService. There onHandleIntent ignores it,
            // because only SET_DOWNLOADED is processed.
            if (action != null && action.equals("com.ixlerel.dev5820.app747038.AudioCacheUpdater.action.CANCEL")) {
                if (task != null) {
                    task.cancel();
                }
                stopForeground(true);
                isForeground = false;
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }
        }
        // Other intents, and a null one, are queued by IntentService for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
