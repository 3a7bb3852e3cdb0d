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
	final public void onError (String html, int code)
	{
		// Only codes -3 and -1 keep the HTML on the owner. Other codes are ignored.
		if (code == -3 || code == -1)
		{
			owner.lastTrackInfoHtml = html;
		}
	}

	final Audio122792 owner;
	final AudioItem item;
}
