package it.app3.android.libs.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkStatus {

    /**
     * Test connetivity on wifi
     * @param context
     * @return true if wifi is connected, false otherwise
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);  
        // A device without Wi-Fi hardware gives null, which is read as false.
        return wifi != null && wifi.isConnected(); 
    }
    
    /**
     * Give SSID of connected wifi
     * @param context
     * @return the SSID of the current wifi connection
     */
    public static String getWifiSSID(Context context) {
	    WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	    WifiInfo info = wifiManager.getConnectionInfo();
	    // Android returns the SSID wrapped in double quotes when it is valid UTF-8, so compare
	    // with that in mind.
	    return info.getSSID();
    }
    
    /**
     * Test connetivity on gprs
     * @param context
     * @return true if gprs is connected, false otherwise
     */
    public static boolean isMobileConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);  
        // As for Wi-Fi, a missing mobile network reads as false.
        return mobile != null && mobile.isConnected(); 
    }
}
