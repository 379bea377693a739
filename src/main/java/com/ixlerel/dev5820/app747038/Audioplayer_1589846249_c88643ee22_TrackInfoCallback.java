/*
 * Receives the TrackInfo found for one item and writes it, with the item's title and description,
 * into the player's shared trackInfo fields; the views are refreshed and showingTrackInfo raised
 * before the dialog is prepared and shown.
 */
package com.ixlerel.dev5820.app747038;

/**
 * Fills the player's track-info fields for item and then requests dialog 2.
 */
final class Audioplayer_1589846249_c88643ee22_TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1589846249_c88643ee22 player;
    final AudioItem item;

    Audioplayer_1589846249_c88643ee22_TrackInfoCallback(Audioplayer_1589846249_c88643ee22 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before any field changes.
        this.player.removeDialog(3);
        this.player.onBeforeDialogShow();

        this.player.trackInfoTitle = this.item.title;
        // A null TrackInfo clears artist, album and year to empty strings instead of leaving the
        // previous track's values.
        if (trackInfo != null) {
            // Copied as given, so a null field inside a non-null trackInfo stays null on the
            // player.
            this.player.trackInfoArtist = trackInfo.artist;
            this.player.trackInfoAlbum = trackInfo.album;
            this.player.trackInfoYear = trackInfo.year;
        }
        else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for this kind of item.
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;

        this.player.updateTrackInfoViews();
        this.player.showingTrackInfo = true;
        // Here preparation comes after the fields and flag are set, not before them.
        this.player.prepareTrackInfoDialog();
        // All fields are assigned before showDialog(2), so they hold this item's values when the
        // dialog is requested.
        this.player.showDialog(2);
    }

}
