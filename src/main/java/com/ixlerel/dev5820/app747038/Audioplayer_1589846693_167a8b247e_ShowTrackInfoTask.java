/*
 * A Runnable that closes dialog 3, refreshes the player's shared trackInfo fields for one item and
 * requests dialog 2, marking the dialog as showing.
 */
package com.ixlerel.dev5820.app747038;

/**
 * Fallback for one item without track info. Only title and description come from the item, the other
 * text fields are blank.
 */
final class Audioplayer_1589846693_167a8b247e_ShowTrackInfoTask implements Runnable {
     /**
      * Both are fixed per task, so a queued task still shows the item it was built with.
      */
     final Audioplayer_1589847081_3f26c444ce player;
     final AudioItem item;
     Audioplayer_1589846693_167a8b247e_ShowTrackInfoTask(Audioplayer_1589847081_3f26c444ce player, AudioItem item) {
          this.player = player;
          this.item = item;
     }

     @Override
     public final void run() {
          this.player.removeDialog(3);
          this.player.onBeforeDialogShow();
          // The dialog is prepared before any field is written.
          this.player.prepareTrackInfoDialog();
          this.player.trackInfoTitle = this.item.title;
          this.player.trackInfoArtist = "";
          this.player.trackInfoAlbum = "";
          this.player.trackInfoYear = "";
          this.player.trackInfoShoutcast = "";
          this.player.trackInfoDescription = this.item.description;
          this.player.updateTrackInfoViews();
          // Set after updateTrackInfoViews and before showDialog(2).
          this.player.showingTrackInfo = true;
          this.player.showDialog(2);
     }
}
