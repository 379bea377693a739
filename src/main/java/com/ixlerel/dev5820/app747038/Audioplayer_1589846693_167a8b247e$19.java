package com.ixlerel.dev5820.app747038;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be obtained.
 */
final class Audioplayer_1589846693_167a8b247e$19 implements Runnable {
     final Audioplayer_1589847081_3f26c444ce arg$1;
     Audioplayer_1589846693_167a8b247e$19(Audioplayer_1589847081_3f26c444ce audioplayer) {
          this.arg$1 = audioplayer;
     }

     @Override
     public final void run() {
          this.arg$1.removeDialog(3);
          // 1 is Toast.LENGTH_LONG.
          Toast.makeText(this.arg$1, R.string.unable_to_get_track_info, 1).show();
     }
}
