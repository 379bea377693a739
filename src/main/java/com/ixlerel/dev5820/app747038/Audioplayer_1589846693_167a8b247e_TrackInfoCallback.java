/*
 * Receives the TrackInfo for one item, copies it with the item's title and description into the
 * player's shared trackInfo fields, refreshes the views, raises showingTrackInfo and only then
 * prepares and shows dialog 2.
 */
package com.ixlerel.dev5820.app747038;

/**
 * Fills the info dialog for one item from looked-up track info.
 */
final class Audioplayer_1589846693_167a8b247e_TrackInfoCallback implements TrackInfoListener {
     final Audioplayer_1589847081_3f26c444ce player;
     /**
      * The item supplies title and description whether or not info is null.
      */
     final AudioItem item;
     Audioplayer_1589846693_167a8b247e_TrackInfoCallback(Audioplayer_1589847081_3f26c444ce player, AudioItem item) {
          this.player = player;
          this.item = item;
     }

     @Override
     public final void onTrackInfo(TrackInfo info) {
          // Dialog 3 is removed first and dialog 2 is shown last, after every field is set.
          this.player.removeDialog(3);
          this.player.onBeforeDialogShow();
          this.player.trackInfoTitle = this.item.title;
          // A null info leaves empty strings, never null, in artist, album and year.
          if (info != null) {
               // A non-null info is copied field by field; any null inside it passes through
               // unchanged.
               this.player.trackInfoArtist = info.artist;
               this.player.trackInfoAlbum = info.album;
               this.player.trackInfoYear = info.year;
          } else {
               this.player.trackInfoArtist = "";
               this.player.trackInfoAlbum = "";
               this.player.trackInfoYear = "";
          }
          // Shoutcast is cleared whatever info contains.
          this.player.trackInfoShoutcast = "";
          this.player.trackInfoDescription = this.item.description;
          this.player.updateTrackInfoViews();
          this.player.showingTrackInfo = true;
          // Preparation here follows the field writes and the flag.
          this.player.prepareTrackInfoDialog();
          this.player.showDialog(2);
     }
}
