/*
 * Runs cache-file loads off the main thread, one intent at a time. Only a load that finishes
 * uncancelled becomes the service's map for that name.
 */
package com.ixlerel.dev5820.app747038;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads the cache file named by the FILENAME extra into a new map and
 * registers it with AudioCacheService under that name. It reports the outcome as a local
 * broadcast carrying the request's extras: LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcaster;
    /**
     * Cancel handle of the load in progress. It is set for the length of one onHandleIntent and
     * read by onDestroy on the main thread.
     */
    private Cancellable task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still running on the worker thread stops when the service is stopped.
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String cacheFilename = intent.getStringExtra(AudioCacheService.FILENAME);
        // Stays ERROR for a missing or empty FILENAME and for any read failure other than a
        // missing file.
        String result = "ERROR";
        if (cacheFilename != null && cacheFilename.length() > 0) {
            final AudioCacheMap map = new AudioCacheMap();
            task = new CancelSignal();
            try {
                map.load(this, cacheFilename, task);
                // A cancelled load leaves a partial map, so it is dropped rather than registered.
                if (task.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCacheMap(cacheFilename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
            task = null;
        }
        final Intent resultIntent = new Intent();
        resultIntent.setAction("com.ixlerel.dev5820.app747038.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver match the result to the file it asked for.
        resultIntent.putExtras(intent);
        broadcaster.sendBroadcast(resultIntent);
    }
}
