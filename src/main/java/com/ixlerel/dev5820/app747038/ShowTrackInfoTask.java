package com.ixlerel.dev5820.app747038;

final class ShowTrackInfoTask implements Runnable {

	final Audioplayer_1589847352_01b6aee033 		player;
	final AudioItem					item;

	ShowTrackInfoTask(Audioplayer_1589847352_01b6aee033 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void run() {
		player.removeDialog(3);

		Audioplayer_1589847352_01b6aee033.access$5300(player);

		// Unlike TrackInfoCallback, access$5500 runs here before the track fields are set. Artist,
		// album, year and Shoutcast are always left empty.
		Audioplayer_1589847352_01b6aee033.access$5500(player);
		
		player.trackTitle = item.title;
		player.trackArtist = "";
		player.trackAlbum = "";
		player.trackYear = "";
		player.trackShoutcast = "";
		player.trackDescription = item.description;

		Audioplayer_1589847352_01b6aee033.access$5100(player);

		player.showingTrackInfo = true;

		player.showDialog(2);
	}
	
}
