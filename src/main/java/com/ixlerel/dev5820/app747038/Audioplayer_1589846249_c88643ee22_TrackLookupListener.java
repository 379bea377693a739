/*
 * Handles the lookup outcome for one item: a result is forwarded to player.showTrackInfo, and
 * every error, after possibly storing its URI, queues an error task through player.runOnUiThread.
 */
package com.ixlerel.dev5820.app747038;

/**
 * Playlist lookup callback that keeps the player and item it was created for.
 */
final class Audioplayer_1589846249_c88643ee22_TrackLookupListener implements Lookup.PlaylistListener {
    final Audioplayer_1589846249_c88643ee22 player;
    final AudioItem item;

    Audioplayer_1589846249_c88643ee22_TrackLookupListener(Audioplayer_1589846249_c88643ee22 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public void onResult(LookupResult result) {
        // The item stored at construction is paired with every result.
        this.player.showTrackInfo(this.item, result);
    }

    @Override
    public void onError(String uri, int errorCode) {
        // Only codes -3 and -1 store the URI in lastBadHtml; the error task then reports every error.
        if (errorCode == -3) {
            this.player.lastBadHtml = uri;
        }
        else if (errorCode == -1) {
            this.player.lastBadHtml = uri;
        }
        // A new error task per call, handed over rather than run here because it shows a Toast.
        this.player.runOnUiThread(new Audioplayer_1589846249_c88643ee22_TrackInfoErrorTask(this.player));
    }

}
