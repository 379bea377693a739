/*
 * Receives the TrackInfo looked up for one item and copies it, with the item's own title and
 * description, into the player's shared trackInfo fields; it then refreshes the views, raises
 * showingTrackInfo and swaps dialog 3 for dialog 2.
 */
package com.ixlerel.dev5820.app747038;

final class Audioplayer_1589845846_270753fdbf_TrackInfoCallback implements TrackInfoListener {

    final Audioplayer_1589847081_3f26c444ce player;
    final AudioItem item;

    Audioplayer_1589845846_270753fdbf_TrackInfoCallback(Audioplayer_1589847081_3f26c444ce player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * Fills the player's info fields for the item once track info arrives, then shows dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        player.removeDialog(3);
        player.onBeforeDialogShow();
        player.trackInfoTitle = item.title;
        // A null info still shows the dialog, with artist, album and year blank rather than null.
        if (info != null) {
            // Values are copied as given, so a null artist, album or year inside a non-null info
            // reaches the player as null.
            player.trackInfoArtist = info.artist;
            player.trackInfoAlbum = info.album;
            player.trackInfoYear = info.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }

        // Shoutcast is blank whatever info holds.
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.updateTrackInfoViews();
        // showingTrackInfo is set only after every info field has been filled.
        player.showingTrackInfo = true;
        player.prepareTrackInfoDialog();
        player.showDialog(2);
    }
}
