/*
 * Lookup callback for one item: results go on to player.showTrackInfo with that item, and an error
 * at most updates lastBadHtml.
 */
package com.ixlerel.dev5820.app747038;

/**
 * Forwards lookup results for one item to the player.
 */
final class Audioplayer_1589846693_167a8b247e_TrackLookupListener implements Lookup.PlaylistListener {
     final Audioplayer_1589847081_3f26c444ce player;
     final AudioItem item;
     Audioplayer_1589846693_167a8b247e_TrackLookupListener(Audioplayer_1589847081_3f26c444ce player, AudioItem item) {
          this.player = player;
          this.item = item;
     }

     @Override
     public final void onResult(LookupResult data) {
          // The result is passed on unchanged, paired with the item fixed at construction.
          this.player.showTrackInfo(this.item, data);
     }

     @Override
     public final void onError(String uri, int errorCode) {
          // only error codes -3 and -1 are remembered
          if ( errorCode == -3 || errorCode == -1 ) this.player.lastBadHtml = uri;
     }
}
