/*
 * Writes an in-memory audio cache map, found by file name, back to its file on a background worker
 * and reports the outcome as an in-process SAVED, CANCELLED or ERROR broadcast carrying the
 * request's extras. onStartCommand runs on the main thread. On API 26+ it puts the service in the
 * foreground with a low-importance notification, and it handles a CANCEL action by signalling the
 * running save and stopping the service. Other requests go on to onHandleIntent, one at a time.
 * The volatile task and isForeground fields carry state between the main thread and the worker.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

    /**
     * The same channel id and notification id are used by AudioCacheUpdater, so both services post
     * under one channel.
     */
    private static String channelId = "audio_cache";

    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcaster;
    /**
     * Signal for the save started by onHandleIntent on the worker. It is read on the main thread
     * by CANCEL handling and onDestroy, so it is volatile. It stays null until the first save
     * begins.
     */
    private volatile Cancellable task;
    /**
     * Set only where startForeground is called, which happens on API 26+. It lets every exit path
     * skip stopForeground when the service never entered the foreground.
     */
    private volatile boolean isForeground;

    public AudioCacheSaver() {
        // IntentService uses this string to name its worker thread.
        super("AudioCacheSaver");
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
        // Lets a save still running on the worker stop early when the service is torn down. The
        // worker keeps its own reference to the signal, so clearing the field does not stop it
        // from checking the result.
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

    @Override
    protected void onHandleIntent(Intent intent) {
        final String cacheFilename = intent.getStringExtra("com.ixlerel.dev5820.app747038.extra.FILENAME");

        AudioCacheMap map = AudioCacheService.getCacheMap(cacheFilename);
        // A missing map or an empty file name produces ERROR without writing anything.
        if (map != null && cacheFilename != null && cacheFilename.length() > 0) {
            // The save keeps its own signal: onDestroy clears the field while the save may run.
            final Cancellable saving = task = new CancelSignal();
            try {
                map.save(this, cacheFilename, saving);
                final Intent e;
                // Once save returns, the signal decides whether the request ended as CANCELLED or
                // SAVED.
                if (saving.isCancelled()) {
                    e = new Intent();
                    e.setAction("com.ixlerel.dev5820.app747038.AudioCacheSaver.broadcast.CANCELLED");
                    e.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // Copying the request's extras, such as the FILENAME extra, lets a
                        // receiver tell which cache file the result concerns.
                        e.putExtras(intent.getExtras());
                    }
                    broadcaster.sendBroadcast(e);
                } else {
                    e = new Intent();
                    e.setAction("com.ixlerel.dev5820.app747038.AudioCacheSaver.broadcast.SAVED");
                    e.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        e.putExtras(intent.getExtras());
                    }
                    broadcaster.sendBroadcast(e);
                }
            } catch (IOException e) {
                // A write failure ends as ERROR instead of propagating, so the worker goes on to
                // the next queued request.
                e.printStackTrace();
                final Intent in = new Intent();
                in.setAction("com.ixlerel.dev5820.app747038.AudioCacheSaver.broadcast.ERROR");
                in.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    in.putExtras(intent.getExtras());
                }
                broadcaster.sendBroadcast(in);
            }
        } else {
            final Intent e = new Intent();
            e.setAction("com.ixlerel.dev5820.app747038.AudioCacheSaver.broadcast.ERROR");
            e.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                e.putExtras(intent.getExtras());
            }
            broadcaster.sendBroadcast(e);
        }

        // Leaves the foreground after each request; the next request posts the notification again
        // in onStartCommand.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // From API 26, a service started in the foreground must call startForeground promptly.
            // For that reason, every non-null start, CANCEL included, posts the notification
            // first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                Notification notification = new NotificationCompat.Builder(getApplicationContext(),
                        channelId)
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
            // CANCEL is handled here on the main thread rather than queued behind the running
            // save. It is not handed to the IntentService queue, where it would be taken for a
            // save request.
            if (action != null && action.equals("com.ixlerel.dev5820.app747038.AudioCacheSaver.action.CANCEL")) {
                // This only requests cancellation; the worker sees it through its signal and
                // broadcasts CANCELLED.
                if (task != null) {
                    task.cancel();
                }
                stopForeground(true);
                isForeground = false;
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        // A null intent, and any action other than CANCEL, goes to IntentService, which queues it
        // for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
