/*
 * A Runnable that closes dialog 3 and opens the player's track-info dialog for one item, writing
 * into the player's shared trackInfo fields in a fixed order: clear, refresh views, flag, show.
 */
package com.ixlerel.dev5820.app747038;

/**
 * Fills the info fields from the item alone, leaving all tag fields empty, then shows dialog 2.
 */
final class Audioplayer_1589845846_270753fdbf_ShowTrackInfoTask implements Runnable {

    final Audioplayer_1589847081_3f26c444ce player;
    final AudioItem item;

    Audioplayer_1589845846_270753fdbf_ShowTrackInfoTask(Audioplayer_1589847081_3f26c444ce player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.onBeforeDialogShow();
        // Unlike the track-info listener, prepareTrackInfoDialog runs before the fields are filled.
        player.prepareTrackInfoDialog();
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.updateTrackInfoViews();
        // The flag is raised only once updateTrackInfoViews has run, right before dialog 2 is
        // requested.
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
