/*
 * A Runnable that ends a failed track-info request: it drops dialog 3 and reports the failure,
 * leaving every trackInfo field and flag as it was.
 */
package com.ixlerel.dev5820.app747038;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast with the failure message.
 */
final class Audioplayer_1589846249_c88643ee22_TrackInfoErrorTask implements Runnable {
    final Audioplayer_1589846249_c88643ee22 player;

    Audioplayer_1589846249_c88643ee22_TrackInfoErrorTask(Audioplayer_1589846249_c88643ee22 player) {
        this.player = player;
    }

    @Override
    public void run() {
        // Dialog 3 is removed before the toast appears.
        this.player.removeDialog(3);
        // Toast needs a thread with a Looper, so this must run on one such as the UI thread.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
