package com.fenmevia.suraharrahmanmp3;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports the failure in a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	TrackInfoErrorRunnable (Audio122792 theApp)
	{
		owner = theApp;
	}
	
	@Override
	final public void run ()
	{
		owner.removeDialog(Audio122792.DIALOG_GET_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio122792 owner;
}
