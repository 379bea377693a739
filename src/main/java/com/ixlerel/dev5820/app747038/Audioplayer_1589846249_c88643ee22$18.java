package com.ixlerel.dev5820.app747038;

final class Audioplayer_1589846249_c88643ee22$18 implements Runnable {
    final Audioplayer_1589846249_c88643ee22 player;
    final AudioItem um;

    Audioplayer_1589846249_c88643ee22$18(Audioplayer_1589846249_c88643ee22 pvobjAudioPlayer, AudioItem pvobjItem) {
        this.player = pvobjAudioPlayer;
        this.um = pvobjItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.onBeforeDialogShow();
        this.player.prepareTrackInfoDialog();
        this.player.trackInfoTitle = this.um.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.um.description;
        this.player.updateTrackInfoViews();
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }


}
