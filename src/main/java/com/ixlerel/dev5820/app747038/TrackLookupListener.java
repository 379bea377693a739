package com.ixlerel.dev5820.app747038;

final class TrackLookupListener implements PageLoader.LoadListener {

	final Audioplayer_1589847352_01b6aee033 		player;
	final AudioItem					item;

	TrackLookupListener(Audioplayer_1589847352_01b6aee033 player, AudioItem item) {
        this.player = player;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
        Audioplayer_1589847352_01b6aee033.access$3300(player, item, result);
	}

	@Override
	public final void onError(String html, final int errorCode) {
        // Only error codes -3 and -1 store the page HTML in lastBadHtml. Other errors are ignored.
        if(errorCode == -3 || errorCode == -1) {
            player.lastBadHtml = html;
		}
	}

}
