package com.fenmevia.suraharrahmanmp3;

/**
 * Fills the owner's track info from the metadata, then replaces dialog 3 with dialog 2.
 */
final class TrackMetadataListener implements com.fenmevia.suraharrahmanmp3.MetadataCallback
{
	TrackMetadataListener (Audio122792 theApp, AudioItem theItem)
	{
		owner = theApp;
		item = theItem;
	}

	@Override
	public final void onMetadata (TrackMetadata meta)
	{
		owner.removeDialog(3);
		Audio122792.clearTrackInfo(owner);
		owner.trackInfoTitle = item.title;
	
		// Null metadata blanks artist, album and year instead of leaving values from an earlier
		// track.
		if (meta != null)
		{
			owner.trackInfoArtist = meta.artist;
			owner.trackInfoAlbum = meta.album;
			owner.trackInfoYear = meta.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio122792 owner;
	final AudioItem item;
}
