package com.ixlerel.dev5820.app747038;

/**
 * Fills the info dialog for one item from looked-up track info.
 */
final class Audioplayer_1589846693_167a8b247e$17 implements TrackInfoListener {
     final Audioplayer_1589847081_3f26c444ce arg$1;
     final AudioItem arg$2;
     Audioplayer_1589846693_167a8b247e$17(Audioplayer_1589847081_3f26c444ce audioplayer, AudioItem audioItem) {
          this.arg$1 = audioplayer;
          this.arg$2 = audioItem;
     }

     @Override
     public final void onTrackInfo(TrackInfo info) {
          // Dialog 3 is removed first and dialog 2 is shown last, after every field is set.
          this.arg$1.removeDialog(3);
          this.arg$1.onBeforeDialogShow();
          this.arg$1.trackInfoTitle = this.arg$2.title;
          // A null info leaves empty strings, never null, in artist, album and year.
          if (info != null) {
               this.arg$1.trackInfoArtist = info.artist;
               this.arg$1.trackInfoAlbum = info.album;
               this.arg$1.trackInfoYear = info.year;
          } else {
               this.arg$1.trackInfoArtist = "";
               this.arg$1.trackInfoAlbum = "";
               this.arg$1.trackInfoYear = "";
          }
          this.arg$1.trackInfoShoutcast = "";
          this.arg$1.trackInfoDescription = this.arg$2.description;
          this.arg$1.updateTrackInfoViews();
          this.arg$1.showingTrackInfo = true;
          this.arg$1.prepareTrackInfoDialog();
          this.arg$1.showDialog(2);
     }
}
