package com.ixlerel.dev5820.app747038;

final class TrackLookupListener implements Lookup.PlaylistListener {

	final Audioplayer_1589847081_3f26c444ce 		player;
	final AudioItem					item;

	TrackLookupListener(Audioplayer_1589847081_3f26c444ce player, AudioItem item) {
        this.player = player;
		this.item = item;
	}

	@Override
	public final void onResult(LookupResult result) {
        player.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String uri, final int errorCode) {
        // Only error codes -3 and -1 store the URI in lastBadHtml. Other errors are ignored.
        if(errorCode == -3 || errorCode == -1) {
            player.lastBadHtml = uri;
		}
	}

}
