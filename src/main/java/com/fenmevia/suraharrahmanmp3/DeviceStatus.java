/*
 * Gives static checks that callers make before keeping or fetching cached audio. The network check
 * reaches the system service through the context lookup in CachePreferences.
 */
package com.fenmevia.suraharrahmanmp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the device can keep cached audio (external storage mounted) and download more of it
 * (storage mounted and a network connected).
 */
public class DeviceStatus {

    public static boolean isStorageReady() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    public static boolean canDownload() {
        if (!isStorageReady()) {
            return (false);
        }
        Context context = CachePreferences.getApplicationContext();
        // Without a context the connectivity service cannot be asked, so downloading is reported
        // impossible.
        if (context == null) {
            return (false);
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as not connected.
        NetworkInfo networkInfo = (connectivityManager != null ?
                connectivityManager.getActiveNetworkInfo() : null);
        return (networkInfo != null && networkInfo.isConnected());
    }
}
