package com.ixlerel.dev5820.app747038;

/**
 * Fills the info dialog for one item from looked-up track info.
 */
final class Audioplayer_1589846693_167a8b247e$17 implements TrackInfoListener {
     final Audioplayer_1589846693_167a8b247e arg$1;
     final AudioItem arg$2;
     Audioplayer_1589846693_167a8b247e$17(Audioplayer_1589846693_167a8b247e audioplayer, AudioItem audioItem) {
          this.arg$1 = audioplayer;
          this.arg$2 = audioItem;
     }

     @Override
     public final void onTrackInfo(TrackInfo info) {
          // Dialog 3 is removed first and dialog 2 is shown last, after every field is set.
          this.arg$1.removeDialog(3);
          Audioplayer_1589846693_167a8b247e.clearTrackInfo(this.arg$1);
          this.arg$1.title = this.arg$2.title;
          // A null info leaves empty strings, never null, in artist, album and genre.
          if (info != null) {
               this.arg$1.artist = info.artist;
               this.arg$1.album = info.album;
               this.arg$1.genre = info.genre;
          } else {
               this.arg$1.artist = "";
               this.arg$1.album = "";
               this.arg$1.genre = "";
          }
          this.arg$1.comment = "";
          this.arg$1.path = this.arg$2.path;
          Audioplayer_1589846693_167a8b247e.prepareTrackDisplay(this.arg$1);
          this.arg$1.showInfo = true;
          Audioplayer_1589846693_167a8b247e.refreshTrackInfo(this.arg$1);
          this.arg$1.showDialog(2);
     }
}
