package com.ixlerel.dev5820.app747038;

/**
 * Hears from a tag task (AssetTrackInfoTask, UrlTrackInfoTask) on the main thread.
 */
interface TrackInfoListener {

    /**
     * info is null when the track cannot be read.
     */
    void onTrackInfo(TrackInfo info);
}
