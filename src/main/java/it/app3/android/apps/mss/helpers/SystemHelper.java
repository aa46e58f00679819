package it.app3.android.apps.mss.helpers;

import android.os.Build;

public class SystemHelper {
	
	/**
	 * Check if the API version is at least Ice Cream Sandwich.
	 * @return true if the API version is at least Ice Cream Sandwich, false otherwise
	 */
	public static boolean isOSVersionAtLeastICS() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
}
