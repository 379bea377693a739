/*
 * Copies a track info lookup result and the item's own text into the player's fields, then swaps
 * the progress dialog for the track info dialog.
 */
package com.ixlerel.dev5820.app747038;

final class TrackInfoCallback
implements TrackInfoListener
{
	final Audioplayer_1589847081_3f26c444ce audioplayer;
	final AudioItem item;

	TrackInfoCallback(Audioplayer_1589847081_3f26c444ce audioplayer,
		AudioItem item
	) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		// dialog 3: track info progress, dialog 2: track info
		audioplayer.removeDialog(3);
		audioplayer.onBeforeDialogShow();
		audioplayer.trackInfoTitle = item.title;

		// A null result blanks artist, album and year so values from an earlier track do not show.
		if(result != null)
		{
			audioplayer.trackInfoArtist = result.artist;
			audioplayer.trackInfoAlbum = result.album;
			audioplayer.trackInfoYear = result.year;
		} else {
			audioplayer.trackInfoArtist = "";
			audioplayer.trackInfoAlbum = "";
			audioplayer.trackInfoYear = "";
		}

		audioplayer.trackInfoShoutcast = "";
		audioplayer.trackInfoDescription = item.description;
		// The fields are set first, then the views are refreshed and the dialog is prepared, and
		// only then is it shown.
		audioplayer.updateTrackInfoViews();
		audioplayer.showingTrackInfo = true;
		audioplayer.prepareTrackInfoDialog();
		audioplayer.showDialog(2);
	}
}
