package com.ixlerel.dev5820.app747038;

/**
 * Forwards lookup results for one item to the player.
 */
final class Audioplayer_1589846693_167a8b247e$16 implements Lookup.PlaylistListener {
     final Audioplayer_1589847081_3f26c444ce arg$1;
     final AudioItem arg$2;
     Audioplayer_1589846693_167a8b247e$16(Audioplayer_1589847081_3f26c444ce audioplayer, AudioItem audioItem) {
          this.arg$1 = audioplayer;
          this.arg$2 = audioItem;
     }

     @Override
     public final void onResult(LookupResult data) {
          this.arg$1.showTrackInfo(this.arg$2, data);
     }

     @Override
     public final void onError(String path, int errorCode) {
          // only error codes -3 and -1 are remembered
          if ( errorCode == -3 || errorCode == -1 ) this.arg$1.lastBadHtml = path;
     }
}
