package com.ixlerel.dev5820.app747038;

final class TrackInfoCallback implements TrackInfoListener {

	final Audioplayer_1589847352_01b6aee033 		player;
	final AudioItem					item;

	TrackInfoCallback(Audioplayer_1589847352_01b6aee033 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
    public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		player.removeDialog(3);

		Audioplayer_1589847352_01b6aee033.access$5300(player);

		player.trackTitle = item.title;

		// With no info, artist, album and year are set to empty strings. The Shoutcast field is
		// always cleared.
		if(info != null) {
			player.trackArtist = info.artist;
			player.trackAlbum = info.album;
			player.trackYear = info.year;
		} else {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackYear = "";
		}

		player.trackShoutcast = "";
		player.trackDescription = item.description;

		Audioplayer_1589847352_01b6aee033.access$5100(player);

		player.showingTrackInfo = true;

		Audioplayer_1589847352_01b6aee033.access$5500(player);

		player.showDialog(2);
	}
	
}
