package com.ixlerel.dev5820.app747038;

/**
 * Fills the track info fields for item and shows dialog 2 after removing dialog 3.
 */
final class Audioplayer_1589847081_3f26c444ce$17 implements TrackInfoListener {

    final AudioItem item;

    final Audioplayer_1589847081_3f26c444ce this$0;

    Audioplayer_1589847081_3f26c444ce$17(Audioplayer_1589847081_3f26c444ce this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.onBeforeDialogShow();
        this$0.trackInfoTitle = item.title;
        // A null trackInfo gives empty strings, so the views never get null.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // The fields must be set before updateTrackInfoViews and showDialog read them.
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

}
