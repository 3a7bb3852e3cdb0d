package com.fenmevia.suraharrahmanmp3;

final class TrackInfoListener implements RemoteTrackInfoTask.Listener
{
	TrackInfoListener (Audio122792 theApp, AudioItem theItem)
	{
		owner = theApp;
		item = theItem;
	}
	
	@Override
	final public void onMetadata (ShoutcastMetadata meta)
	{
		owner.showTrackInfo(item, meta);
	}

	@Override
	final public void onError (String uri, int code)
	{
		// Only these two codes keep the uri on the owner. Other codes are ignored.
		if (code == RemoteTrackInfoTask.ERROR_HTTP || code == RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE)
		{
			owner.lastTrackInfoHtml = uri;
		}
	}

	final Audio122792 owner;
	final AudioItem item;
}
