/*
 * Receives the playlist lookup outcome for one item: a result goes straight to
 * player.showTrackInfo, while an error at most records its URI in the player's lastBadHtml.
 */
package com.ixlerel.dev5820.app747038;

/**
 * Playlist lookup callback for one item. A result is passed on to the player together with that
 * item.
 */
final class Audioplayer_1589845846_270753fdbf_TrackLookupListener implements Lookup.PlaylistListener {

    final Audioplayer_1589847081_3f26c444ce player;
    /**
     * Fixed at construction, so every result from this listener is paired with the same item.
     */
    final AudioItem item;

    Audioplayer_1589845846_270753fdbf_TrackLookupListener(Audioplayer_1589847081_3f26c444ce player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(LookupResult result) {
        player.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only error codes -3 and -1 store the URI on the player. Any other code is dropped.
        if (errorCode == -3 || errorCode == -1) {
            player.lastBadHtml = uri;
        }
    }
}
