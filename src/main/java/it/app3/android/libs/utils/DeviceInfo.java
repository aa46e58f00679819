/*
 * init fills two static strings from the build, the secure settings and the package manager; until
 * it has run, both getters return null.
 */
package it.app3.android.libs.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Identity of this device and the User-Agent the network client sends; init must run first.
 */
public class DeviceInfo {

	private static String deviceInfo;
	private static String userAgent;

	/**
	 * Builds deviceInfo as MANUFACTURER|MODEL|ANDROID_ID and userAgent as package/versionName
	 * (Android release; MODEL); a package name the package manager does not know makes
	 * getPackageInfo throw.
	 */
	public static void init(Context context) throws Exception {
		deviceInfo = Build.MANUFACTURER + "|" + Build.MODEL + "|"
				+ Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		userAgent = context.getPackageName() + "/" + version + " (Android " + Build.VERSION.RELEASE + "; "
				+ Build.MODEL + ")";
	}

	public static String getDeviceInfo() {
		return deviceInfo;
	}

	public static String getUserAgent() {
		return userAgent;
	}
}
