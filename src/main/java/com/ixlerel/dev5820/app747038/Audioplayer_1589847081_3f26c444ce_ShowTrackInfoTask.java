/*
 * A Runnable that switches the player from dialog 3 to the track-info dialog for one item, filling
 * the shared trackInfo fields from the item alone before refreshing the views and raising
 * showingTrackInfo.
 */
package com.ixlerel.dev5820.app747038;

/**
 * Shows the track info dialog using only item's title and description.
 */
final class Audioplayer_1589847081_3f26c444ce_ShowTrackInfoTask implements Runnable {

    final AudioItem item;

    final Audioplayer_1589847081_3f26c444ce player;

    Audioplayer_1589847081_3f26c444ce_ShowTrackInfoTask(Audioplayer_1589847081_3f26c444ce player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.onBeforeDialogShow();
        // Preparation happens before any field is written.
        player.prepareTrackInfoDialog();
        player.trackInfoTitle = item.title;
        // Cleared so values from an earlier track aren't shown.
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.updateTrackInfoViews();
        // Raised after the views are refreshed, right before dialog 2 is requested.
        player.showingTrackInfo = true;
        player.showDialog(2);
    }

}
