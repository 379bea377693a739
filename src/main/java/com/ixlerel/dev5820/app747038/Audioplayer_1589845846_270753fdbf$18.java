package com.ixlerel.dev5820.app747038;

/**
 * Fills the info fields from the item alone, leaving all tag fields empty, then shows dialog 2.
 */
final class Audioplayer_1589845846_270753fdbf$18 implements Runnable {

    final Audioplayer_1589845846_270753fdbf player;
    final AudioItem item;

    Audioplayer_1589845846_270753fdbf$18(Audioplayer_1589845846_270753fdbf player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Audioplayer_1589845846_270753fdbf.access$5300(player);
        // Unlike the track-info listener, access$5500 runs here before the info fields are filled.
        Audioplayer_1589845846_270753fdbf.access$5500(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoDescription = item.description;
        Audioplayer_1589845846_270753fdbf.access$5100(player);
        player.infoLoaded = true;
        player.showDialog(2);
        return;
    }
}
