/*
 * The cache operations a bound screen may call, all keyed by a track's source URI. They start,
 * cancel and delete downloads, look up paths and items, update availability, progress and status,
 * and switch or merge named cache files.
 */
package com.ixlerel.dev5820.app747038;

import android.app.PendingIntent;

/**
 * What the audio cache offers the screens that bind to it.
 */
public interface AudioCacheApi {

    boolean download(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean delete(String fromUri);

    void setCurrentFile(String filename);

    void loadAndMerge(String filename);

    boolean isCached(String key);

    String getFilePath(String key);

    String getTempPath(String key);

    CacheItem getItem(String key);

    void setAvailable(String key, boolean available);

    void setProgress(String key, int progress);

    void setProgress(String key, int progress, CacheItem.CacheStatus status);

    void setStatus(String key, CacheItem.CacheStatus status);

    String getCacheDirectory();
}
