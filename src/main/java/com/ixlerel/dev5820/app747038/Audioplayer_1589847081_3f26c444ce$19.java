package com.ixlerel.dev5820.app747038;

import android.widget.Toast;

/**
 * Removes dialog 3, then reports that track info could not be fetched.
 */
final class Audioplayer_1589847081_3f26c444ce$19 implements Runnable {

    final Audioplayer_1589847081_3f26c444ce this$0;

    Audioplayer_1589847081_3f26c444ce$19(Audioplayer_1589847081_3f26c444ce this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(
            this$0,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }

}
