/*
 * A Runnable for a failed track-info request that only drops dialog 3 and notifies the user,
 * changing no trackInfo field or flag.
 */
package com.ixlerel.dev5820.app747038;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be obtained.
 */
final class Audioplayer_1589846693_167a8b247e_TrackInfoErrorTask implements Runnable {
     final Audioplayer_1589847081_3f26c444ce player;
     Audioplayer_1589846693_167a8b247e_TrackInfoErrorTask(Audioplayer_1589847081_3f26c444ce player) {
          this.player = player;
     }

     @Override
     public final void run() {
          this.player.removeDialog(3);
          // The player serves as the Toast's Context.
          Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
     }
}
