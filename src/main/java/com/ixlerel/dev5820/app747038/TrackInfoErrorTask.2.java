package com.ixlerel.dev5820.app747038;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audioplayer_1589847352_01b6aee033 		player;

	TrackInfoErrorTask(Audioplayer_1589847352_01b6aee033 player) {
		this.player = player;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed first, and then a long toast reports the failure.
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
