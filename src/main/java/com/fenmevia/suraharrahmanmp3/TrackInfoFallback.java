/*
 * Closes the progress dialog, clears the owner's track info and shows the track info dialog using
 * only the item's own title and description, leaving artist, album, year and the Shoutcast field
 * empty.
 */
package com.fenmevia.suraharrahmanmp3;

final class TrackInfoFallback implements Runnable
{
	TrackInfoFallback (Audio122792 theApp, AudioItem theItem)
	{
		owner = theApp;
		item = theItem;
	}
	
	@Override
	final public void run ()
	{
		owner.removeDialog(Audio122792.DIALOG_GET_TRACK_INFO);
		Audio122792.clearTrackInfo(owner);
		
		owner.trackInfoTitle = item.title;

		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio122792.DIALOG_TRACK_INFO);
	}

	final Audio122792 owner;
	final AudioItem item;
}
