/*
 * Closes the track info progress dialog and shows a long toast saying track info could not be
 * fetched.
 */
package com.ixlerel.dev5820.app747038;

import android.widget.Toast;

final class TrackInfoErrorTask
implements Runnable
{
	final Audioplayer_1589847081_3f26c444ce audioplayer;

	TrackInfoErrorTask(Audioplayer_1589847081_3f26c444ce audioplayer)
	{
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run()
	{
		// dialog 3: track info progress
		audioplayer.removeDialog(3);

		Toast.makeText(audioplayer, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
