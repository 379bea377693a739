package com.ixlerel.dev5820.app747038;

final class ShowTrackInfoTask implements Runnable {

	final Audioplayer_1589847081_3f26c444ce 		player;
	final AudioItem					item;

	ShowTrackInfoTask(Audioplayer_1589847081_3f26c444ce player, AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void run() {
		player.removeDialog(3);

		player.onBeforeDialogShow();

		// Unlike TrackInfoCallback, prepareTrackInfoDialog runs before the track fields are set. Artist,
		// album, year and Shoutcast are always left empty.
		player.prepareTrackInfoDialog();
		
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;

		player.updateTrackInfoViews();

		player.showingTrackInfo = true;

		player.showDialog(2);
	}
	
}
