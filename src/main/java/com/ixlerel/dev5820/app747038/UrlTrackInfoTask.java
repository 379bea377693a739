/*
 * Tag task whose parameter is the track's URL string, given to MediaMetadataRetriever as a network
 * source.
 */
package com.ixlerel.dev5820.app747038;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset, from its URL.
 */
final class UrlTrackInfoTask extends TrackInfoTask.TagTask<String> {

    UrlTrackInfoTask(final TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setSource(final MediaMetadataRetriever retriever, final String uri) {
        // The empty header map makes the retriever treat the string as a network URL and send no
        // extra request headers.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
