package com.ixlerel.dev5820.app747038;

/**
 * Fallback for one item without track info. Only title and description come from the item, the other
 * text fields are blank.
 */
final class Audioplayer_1589846693_167a8b247e$18 implements Runnable {
     final Audioplayer_1589847081_3f26c444ce arg$1;
     final AudioItem arg$2;
     Audioplayer_1589846693_167a8b247e$18(Audioplayer_1589847081_3f26c444ce audioplayer, AudioItem audioItem) {
          this.arg$1 = audioplayer;
          this.arg$2 = audioItem;
     }

     @Override
     public final void run() {
          this.arg$1.removeDialog(3);
          this.arg$1.onBeforeDialogShow();
          this.arg$1.prepareTrackInfoDialog();
          this.arg$1.trackInfoTitle = this.arg$2.title;
          this.arg$1.trackInfoArtist = "";
          this.arg$1.trackInfoAlbum = "";
          this.arg$1.trackInfoYear = "";
          this.arg$1.trackInfoShoutcast = "";
          this.arg$1.trackInfoDescription = this.arg$2.description;
          this.arg$1.updateTrackInfoViews();
          this.arg$1.showingTrackInfo = true;
          this.arg$1.showDialog(2);
     }
}
