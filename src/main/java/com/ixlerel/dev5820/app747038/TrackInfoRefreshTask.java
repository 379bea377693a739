/*
 * Swaps the track info progress dialog for the track info dialog, showing only the item's title
 * and description.
 */
package com.ixlerel.dev5820.app747038;

final class TrackInfoRefreshTask
implements Runnable
{
	final Audioplayer_1589847081_3f26c444ce audioplayer;
	final AudioItem item;

	TrackInfoRefreshTask(Audioplayer_1589847081_3f26c444ce audioplayer,
		AudioItem item
	) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// dialog 3: track info progress, dialog 2: track info
		audioplayer.removeDialog(3);

		audioplayer.onBeforeDialogShow();
		// Here the dialog is prepared before the fields are set, and artist, album, year and
		// shoutcast are cleared so values from an earlier track do not show.
		audioplayer.prepareTrackInfoDialog();
		audioplayer.trackInfoTitle = item.title;
		audioplayer.trackInfoArtist = "";
		audioplayer.trackInfoAlbum = "";
		audioplayer.trackInfoYear = "";
		audioplayer.trackInfoShoutcast = "";
		audioplayer.trackInfoDescription = item.description;
		audioplayer.updateTrackInfoViews();
		audioplayer.showingTrackInfo = true;
		audioplayer.showDialog(2);
	}
}
