/*
 * Callback that takes a cache entry's key and its new CacheItem status.
 */
package com.ixlerel.dev5820.app747038;

/**
 * Told whenever the status of a cache entry changes.
 */
public interface StatusListener {

    void onStatusChanged(final String key, final CacheItem.CacheStatus status);
}
