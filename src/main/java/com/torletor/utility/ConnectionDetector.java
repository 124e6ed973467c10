package com.torletor.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Class to detect the connection of the device with Internet.
 *
 */
public class ConnectionDetector {

	/**
	 * Method to detect whether the device is connected to Internet or not.
	 * 
	 * @param context Context of the calling activity.
	 * @return boolean Returns true if it is connected to Internet or else false.
	 */
	public static boolean isConnectedToInernet(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

}
