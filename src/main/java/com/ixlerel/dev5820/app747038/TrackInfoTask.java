/*
 * Base for the background tasks behind the track info dialog. TagTask supplies the tag-reading
 * work, so a subclass only says where the track comes from. doInBackground opens a
 * MediaMetadataRetriever, lets setSource point it at the track, reads three tags into a TrackInfo
 * and releases the retriever on every path. onPostExecute then hands the result, or null on
 * failure, to the listener.
 */
package com.ixlerel.dev5820.app747038;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A task that fetches what the track info dialog shows: the stream status (Lookup) or the tags of
 * a track (AssetTrackInfoTask, UrlTrackInfoTask). A screen keeps the running one, to cancel it when
 * the progress dialog is cancelled or the screen goes.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads artist, album and year of a track with MediaMetadataRetriever and tells the listener
     * on the main thread; null when the track cannot be read.
     */
    abstract static class TagTask<Params> extends TrackInfoTask<Params, TrackInfo> {

        /**
         * Set once at construction and called once per finished run.
         */
        private final TrackInfoListener listener;

        TagTask(final TrackInfoListener listener) {
            this.listener = listener;
        }

        /**
         * Gives the retriever the track to read.
         */
        abstract void setSource(MediaMetadataRetriever retriever, Params track) throws IOException;

        @Override
        protected TrackInfo doInBackground(final Params... tracks) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first parameter is read. A task started with none throws
                // ArrayIndexOutOfBoundsException, which the catch turns into null.
                setSource(retriever, tracks[0]);
                return new TrackInfo(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            } catch (final IOException | RuntimeException e) {
                return null;
            } finally {
                try {
                    // Runs whether the read worked or not, so the retriever's native resources are
                    // freed.
                    retriever.release();
                } catch (final IOException e) {
                    // nothing left to free
                }
            }
        }

        @Override
        protected void onPostExecute(final TrackInfo info) {
            // Runs on the main thread. AsyncTask skips onPostExecute for a cancelled task, so a
            // cancelled task never reaches the listener.
            listener.onTrackInfo(info);
        }
    }
}
