package com.ixlerel.dev5820.app747038;

/**
 * Fills the player's track-info fields for um and then requests dialog 2.
 */
final class Audioplayer_1589846249_c88643ee22$17 implements TrackInfoListener {
    final Audioplayer_1589846249_c88643ee22 player;
    final AudioItem um;

    Audioplayer_1589846249_c88643ee22$17(Audioplayer_1589846249_c88643ee22 player, AudioItem um) {
        this.player = player;
        this.um =um;
    }

    @Override
    public final void onTrackInfo(TrackInfo vobjTrackInfo) {
        this.player.removeDialog(3);
        this.player.onBeforeDialogShow();

        this.player.trackInfoTitle = this.um.title;
        // A null TrackInfo clears artist, album and year to empty strings instead of leaving the
        // previous track's values.
        if (vobjTrackInfo != null) {
            this.player.trackInfoArtist = vobjTrackInfo.artist;
            this.player.trackInfoAlbum = vobjTrackInfo.album;
            this.player.trackInfoYear = vobjTrackInfo.year;
        }
        else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for this kind of item.
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.um.description;

        this.player.updateTrackInfoViews();
        this.player.showingTrackInfo = true;
        this.player.prepareTrackInfoDialog();
        // All fields are assigned before showDialog(2), so they hold this item's values when the
        // dialog is requested.
        this.player.showDialog(2);
    }

}
