/*
 * A Runnable for a failed track-info request; it changes no trackInfo field or flag.
 */
package com.ixlerel.dev5820.app747038;

import android.widget.Toast;

/**
 * Removes dialog 3, then reports that track info could not be fetched.
 */
final class Audioplayer_1589847081_3f26c444ce_TrackInfoErrorTask implements Runnable {

    final Audioplayer_1589847081_3f26c444ce player;

    Audioplayer_1589847081_3f26c444ce_TrackInfoErrorTask(Audioplayer_1589847081_3f26c444ce player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        // The player is used as the Toast's Context, and the message stays up for the long
        // duration.
        Toast.makeText(
            player,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }

}
