/*
 * Receives the TrackInfo for one item and writes it, with the item's title and description, into
 * the player's shared trackInfo fields; the views, the showingTrackInfo flag, dialog preparation
 * and showDialog(2) follow in that order.
 */
package com.ixlerel.dev5820.app747038;

/**
 * Fills the track info fields for item and shows dialog 2 after removing dialog 3.
 */
final class Audioplayer_1589847081_3f26c444ce_TrackInfoCallback implements TrackInfoListener {

    final AudioItem item;

    final Audioplayer_1589847081_3f26c444ce player;

    Audioplayer_1589847081_3f26c444ce_TrackInfoCallback(Audioplayer_1589847081_3f26c444ce player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(3);
        player.onBeforeDialogShow();
        player.trackInfoTitle = item.title;
        // A null trackInfo gives empty strings, so the views never get null.
        if (trackInfo != null) {
            // A non-null trackInfo is copied as is, so a null field inside it stays null.
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        // Shoutcast is blank in both branches.
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        // The fields must be set before updateTrackInfoViews and showDialog read them.
        player.updateTrackInfoViews();
        player.showingTrackInfo = true;
        // Preparation here follows the field writes and the flag.
        player.prepareTrackInfoDialog();
        player.showDialog(2);
    }

}
