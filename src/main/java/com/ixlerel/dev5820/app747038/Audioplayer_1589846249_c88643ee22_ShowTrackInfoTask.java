/*
 * A Runnable that shows the track-info dialog for one item using only the item's title and
 * description, blanking artist, album, year and Shoutcast so an earlier track's values don't
 * linger.
 */
package com.ixlerel.dev5820.app747038;

final class Audioplayer_1589846249_c88643ee22_ShowTrackInfoTask implements Runnable {
    final Audioplayer_1589846249_c88643ee22 player;
    final AudioItem item;

    Audioplayer_1589846249_c88643ee22_ShowTrackInfoTask(Audioplayer_1589846249_c88643ee22 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.onBeforeDialogShow();
        this.player.prepareTrackInfoDialog();
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.updateTrackInfoViews();
        // Raised only after the views are refreshed, just before dialog 2 is requested.
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }


}
