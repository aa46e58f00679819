/*
 * An Application subclass that builds the app-wide singletons at startup and exposes them through
 * static getters. onCreate creates the customization and preferences first, then records the
 * package version into preferences. It then sets up logging and the network client, both of which
 * read the customization. The getters return null until onCreate has run.
 */
package it.app3.android.apps.mss;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import it.app3.android.libs.logger.AndroidFileLogAppender;
import it.app3.android.libs.logger.Log;
import it.app3.android.libs.store.AndroidStore;
import it.app3.android.libs.utils.DeviceInfo;

public class MSSApplication extends Application {
	
	private static final String TAG = MSSApplication.class.getSimpleName();

	protected static MSSCustomization customization = null;
	protected static MSSPreferences preferences = null;
	protected static MSSNetworkClient networkClient = null;
	protected static ServerSession serverSession = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Context cx = getApplicationContext();
		
		// A failure here is logged and startup continues, even though setupNetworkClient later
		// takes the user agent from DeviceInfo.
		try {
			DeviceInfo.init(cx);
		} catch (Exception e) {
			Log.t(TAG, e);
		}
		
		customization = new MSSCustomization(cx);
		preferences = new MSSPreferences(cx);
		
		// If the package can't be found, the version fields in preferences are left as they were.
		try {
			PackageInfo packageInfo = cx.getPackageManager().getPackageInfo(cx.getPackageName(), 0);
		    preferences.setVersionName(packageInfo.versionName);
		    preferences.setVersionCode(packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		    // skip
		}

		serverSession = new ServerSession();
		
		setupLogger(cx);
		setupNetworkClient(cx);
	}
	
	public static MSSCustomization getCustomization() {
		return customization;
	}
	
	public static MSSPreferences getPreferences() {
		return preferences;
	}
	
	public static MSSNetworkClient getNetworkClient() {
		return networkClient;
	}
	
	public static ServerSession getServerSession() {
		return serverSession;
	}

	/**
	 * Compares Build.PRODUCT against four product names. Any other device gives false, including
	 * an emulator image with a different name.
	 */
	public static boolean isRunningInEmulator() {
		return "google_sdk".equals(Build.PRODUCT)
		        || "sdk".equals(Build.PRODUCT)
		        || "full_x86".equals(Build.PRODUCT)
		        || "sdk_x86".equals(Build.PRODUCT);
	}

	protected void setupLogger(Context cx) {
		if (customization.isLoggerEnabled()) {
			Log.setLevel(Log.DEBUG);
			// A log file named after the customization target plus ".log" is added at the external
			// storage root. This happens only when logging is enabled, recording is turned on in
			// preferences and the storage is mounted.
			if (preferences.isRecordingLog()) {
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					String filename = customization.getTarget() + ".log";
					String dir = Environment.getExternalStorageDirectory().getPath();
					Log.getAppenders().add(new AndroidFileLogAppender(filename, dir));
				}
			}
		}
		// Runs whether or not logging was enabled above.
		Log.deviceInfo(cx);
	}
	
	protected void setupNetworkClient(Context cx) {
		try {
			// The class is created by reflection, so it needs an accessible no-argument
			// constructor and must be an MSSNetworkClient. Any failure is only printed, and
			// networkClient then stays null.
			Class<?> cls = MSSApplication.customization.getNetworkClientClass();
			networkClient = (MSSNetworkClient)cls.newInstance();
			networkClient.setStore(new AndroidStore(cx));
			networkClient.setUserAgent(DeviceInfo.getUserAgent());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
