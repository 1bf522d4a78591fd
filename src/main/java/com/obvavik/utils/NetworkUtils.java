/*
 * Reports whether the device has an active network that is both available and connected; a missing
 * connectivity service or no active network gives false.
 */
package com.obvavik.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	private NetworkUtils() {
	}

	public static boolean isNetworkAvailable(Context context) {
		final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

		final NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
		return (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected());
	}
}
