/*
 * A plain mutable record with public fields and a factory for a blank instance.
 */
package com.ixlerel.dev5820.app747038;

/**
 * One entry of an AudioCacheMap: where the downloaded file of a URI is kept, whether it is there,
 * what is happening to it, and the playback position stored for it.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Starts as an empty string, not null.
     */
    public String filePath = "";
    public boolean cached;
    /**
     * Starts as NONE, not null.
     */
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    /**
     * A new item each time, so a caller changing it changes no shared state.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
