package com.ixlerel.dev5820.app747038;

final class Audioplayer_1589845846_270753fdbf$17 implements TrackInfoListener {

    final Audioplayer_1589845846_270753fdbf player;
    final AudioItem item;

    Audioplayer_1589845846_270753fdbf$17(Audioplayer_1589845846_270753fdbf player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * Fills the player's info fields for the item once track info arrives, then shows dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        player.removeDialog(3);
        Audioplayer_1589845846_270753fdbf.access$5300(player);
        player.infoTitle = item.title;
        // A null info still shows the dialog, with artist, album and genre blank rather than null.
        if (info != null) {
            player.infoArtist = info.artist;
            player.infoAlbum = info.album;
            player.infoGenre = info.genre;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }

        player.infoComment = "";
        player.infoDescription = item.description;
        Audioplayer_1589845846_270753fdbf.access$5100(player);
        // infoLoaded is set only after every info field has been filled.
        player.infoLoaded = true;
        Audioplayer_1589845846_270753fdbf.access$5500(player);
        player.showDialog(2);
        return;
    }
}
