/*
 * Works as the MetadataCallback for a single AudioItem, writing straight into the owner's
 * trackInfo fields.
 */
package com.fenmevia.suraharrahmanmp3;

/**
 * Fills the owner's track info from the metadata, then replaces the progress dialog with the
 * track info dialog.
 */
final class TrackMetadataListener implements MetadataCallback
{
	TrackMetadataListener (Audio122792 theApp, AudioItem theItem)
	{
		owner = theApp;
		item = theItem;
	}

	@Override
	public final void onMetadata (TrackMetadata meta)
	{
		owner.removeDialog(Audio122792.DIALOG_GET_TRACK_INFO);
		Audio122792.clearTrackInfo(owner);
		owner.trackInfoTitle = item.title;
	
		// A null meta gets empty strings, so the dialog matches what TrackInfoFallback shows.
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
		
		// Always cleared here, whatever meta holds.
		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio122792.DIALOG_TRACK_INFO);
	}

	final Audio122792 owner;
	final AudioItem item;
}
