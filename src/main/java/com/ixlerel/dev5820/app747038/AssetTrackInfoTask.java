/*
 * Plugs asset descriptors into TrackInfoTask.TagTask by overriding setSource.
 */
package com.ixlerel.dev5820.app747038;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the app's assets, from the descriptor the screen opened;
 * the descriptor is closed once read.
 */
final class AssetTrackInfoTask extends TrackInfoTask.TagTask<AssetFileDescriptor> {

    AssetTrackInfoTask(final TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setSource(final MediaMetadataRetriever retriever, final AssetFileDescriptor file)
            throws IOException {
        // try-with-resources closes the descriptor even when setDataSource throws. The offset and
        // length pick the track out of the packed asset file.
        try (AssetFileDescriptor descriptor = file) {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
        }
    }
}
