/*
 * Passes a lookup outcome for one audio item back to the player: a result opens the track info
 * display, and two specific error codes record the failing URL.
 */
package com.ixlerel.dev5820.app747038;

final class AudioItemResultListener
implements Lookup.PlaylistListener
{
	final Audioplayer_1589847081_3f26c444ce audioplayer;
	final AudioItem item;

	AudioItemResultListener(Audioplayer_1589847081_3f26c444ce audioplayer,
		AudioItem item
	) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onResult(LookupResult result)
	{
		audioplayer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int error)
	{
		// Only codes -3 and -1 store the URL in lastBadHtml; any other error code is dropped with
		// no effect.
		if((error == -3)
			|| (error == -1)
		) {
			audioplayer.lastBadHtml = url;
		}
	}
}
