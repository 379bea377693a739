package com.ixlerel.dev5820.app747038;

/**
 * Fallback for one item without track info. Only title and path come from the item, and the other
 * text fields are blank.
 */
final class Audioplayer_1589846693_167a8b247e$18 implements Runnable {
     final Audioplayer_1589846693_167a8b247e arg$1;
     final AudioItem arg$2;
     Audioplayer_1589846693_167a8b247e$18(Audioplayer_1589846693_167a8b247e audioplayer, AudioItem audioItem) {
          this.arg$1 = audioplayer;
          this.arg$2 = audioItem;
     }

     @Override
     public final void run() {
          this.arg$1.removeDialog(3);
          Audioplayer_1589846693_167a8b247e.clearTrackInfo(this.arg$1);
          Audioplayer_1589846693_167a8b247e.refreshTrackInfo(this.arg$1);
          this.arg$1.title = this.arg$2.title;
          this.arg$1.artist = "";
          this.arg$1.album = "";
          this.arg$1.genre = "";
          this.arg$1.comment = "";
          this.arg$1.path = this.arg$2.path;
          Audioplayer_1589846693_167a8b247e.prepareTrackDisplay(this.arg$1);
          this.arg$1.showInfo = true;
          this.arg$1.showDialog(2);
     }
}
