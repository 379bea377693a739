package com.ixlerel.dev5820.app747038;

/**
 * Shows the track info dialog using only item's title and description.
 */
final class Audioplayer_1589847081_3f26c444ce$18 implements Runnable {

    final AudioItem item;

    final Audioplayer_1589847081_3f26c444ce this$0;

    Audioplayer_1589847081_3f26c444ce$18(Audioplayer_1589847081_3f26c444ce this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.onBeforeDialogShow();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        // Cleared so values from an earlier track aren't shown.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

}
