package com.fenmevia.suraharrahmanmp3;

/**
 * Shows the item's own title and description, with artist, album, year and Shoutcast blanked, as
 * with null metadata.
 */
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
		owner.removeDialog(3);
		Audio122792.clearTrackInfo(owner);
		
		owner.trackInfoTitle = item.title;

		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio122792 owner;
	final AudioItem item;
}
