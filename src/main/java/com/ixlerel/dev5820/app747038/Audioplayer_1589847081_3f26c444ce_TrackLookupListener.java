/*
 * Lookup callback for one item: a result is forwarded to player.showTrackInfo, and every error,
 * once its URI is possibly kept, queues an error task through player.runOnUiThread.
 */
package com.ixlerel.dev5820.app747038;

/**
 * Receives the track info lookup result for item.
 */
final class Audioplayer_1589847081_3f26c444ce_TrackLookupListener implements Lookup.PlaylistListener {

    final AudioItem item;

    final Audioplayer_1589847081_3f26c444ce player;

    Audioplayer_1589847081_3f26c444ce_TrackLookupListener(Audioplayer_1589847081_3f26c444ce player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(LookupResult result) {
        // The item is the one fixed at construction.
        player.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -3 and -1 keep the URI; the error task then reports every error.
        if (code == -3 || code == -1) {
            player.lastBadHtml = uri;
        }
        // A fresh task per error, since it shows a Toast.
        player.runOnUiThread(new Audioplayer_1589847081_3f26c444ce_TrackInfoErrorTask(player));
    }

}
