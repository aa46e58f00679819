/*
 * Turns a connection code into a ConnectionParameters object, or returns null when it can't.
 * parseData first tries to read the code as JSON and hands the result to
 * loadConnectionParametersFromJson. Only when the text is not valid JSON does it fall back to
 * loadConnectionParametersFromString, which reads whitespace-separated tokens. Each loader fills
 * the object passed in and reports success as a boolean, and parseData decides from that what to
 * return.
 */
package it.app3.android.apps.mss;

import it.app3.android.libs.logger.Log;

import org.json.JSONObject;

public class ConnectionCodeParser {
	
	private static final String TAG = ConnectionCodeParser.class.getSimpleName();

	public ConnectionParameters parseData(String data) {
		if (data == null || data.length() == 0) {
			Log.e(TAG, "connection code is empty or null");
			return null;
		}
		ConnectionParameters params = new ConnectionParameters();
		boolean parsed = false;
		// The catch below fires only when the JSONObject constructor rejects the text. The JSON
		// loader catches its own errors, so well-formed JSON with a missing key yields null and is
		// never retried as a plain string.
		try {
			JSONObject json = new JSONObject(data);
			parsed = loadConnectionParametersFromJson(json, params);
		} catch (Exception e) {
			parsed = loadConnectionParametersFromString(data, params);
		}
		if (parsed) {
			Log.t(TAG, params.toString());
			return params;
		} else {
			Log.e(TAG, "connection code is invalid");
			return  null;
		}
	}
	
	protected boolean loadConnectionParametersFromJson(JSONObject json, ConnectionParameters params) {
		Log.d(TAG, "loading parameters from json connection code");
		JSONObject subJson;
		try {
			// Every key read with a get call is required: a missing key or a wrong type throws,
			// and the catch below turns that into false. Only "ssid" is optional, and the presence
			// of "ssh" alone picks the tunnel type.
			params.setCodeVer(json.getInt("v"));
			
			subJson = json.getJSONObject("srv");
			if (subJson.has("ssid"))
				params.setWifiSsid(subJson.getString("ssid"));
			
			JSONObject subJsonHost = subJson.getJSONObject("host");
			params.setServerScheme(subJsonHost.getString("pre"));
			params.setServerAddress(subJsonHost.getString("addr"));
			params.setServerPort(subJsonHost.getInt("port"));
			params.setServerVer(subJsonHost.getInt("v"));
			
			if (subJson.has("ssh")) {
				params.setConnectionType(ConnectionParameters.ConnectionType.SSHTunnel);
				JSONObject subJsonSsh = subJson.getJSONObject("ssh");
				params.setCharlieAddress(subJsonSsh.getString("addr"));
				params.setCharliePort(subJsonSsh.getInt("port"));
				params.setCharlieUser(subJsonSsh.getString("user"));
				params.setCharliePass(subJsonSsh.getString("pass"));
			} else {
				params.setConnectionType(ConnectionParameters.ConnectionType.Direct);
			}
			
			subJson = json.getJSONObject("cli");
			params.setAndroidAppVer(subJson.getInt("and-v"));
			params.setIosAppVer(subJson.getInt("ios-v"));
			
			subJson = json.getJSONObject("store");
			params.setStoreId(subJson.getString("id"));
			params.setStoreName(subJson.getString("usr"));
			params.setStoreGroup(subJson.getString("grp"));
			
			return true;
		} catch (Exception e) {
			Log.t(TAG, e);
			return false;
		}
	}
	
	protected boolean loadConnectionParametersFromString(String data, ConnectionParameters params) {
		Log.d(TAG, "loading parameters from string connection code");
		boolean isValid = false;
		try {
			String p[] = data.split("\\s+");
			if ("D".compareTo(p[0]) == 0) {
				if (p.length >=5) {
					params.setConnectionType(ConnectionParameters.ConnectionType.Direct);
					params.setStoreId(p[1]);
					params.setStoreName(p[2].replace('_', ' '));
					params.setServerAddress(p[3]);
					// A non-numeric port throws NumberFormatException, which is caught below. The
					// fields already set stay in params, but the false result makes parseData
					// discard them.
					params.setServerPort(Integer.parseInt(p[4]));
					isValid = true;
				}
			} else if ("S".compareTo(p[0]) == 0) {
				if (p.length >=8) {
					params.setConnectionType(ConnectionParameters.ConnectionType.SSHTunnel);
					params.setCharlieUser(p[1]);
					params.setCharliePass(p[2]);
					params.setCharlieAddress(p[3]);
					params.setStoreId(p[4]);
					params.setStoreName(p[5].replace('_', ' '));
					params.setServerAddress(p[6]);
					params.setServerPort(Integer.parseInt(p[7]));	
					isValid = true;
				}
			}
		} catch (Exception e) {
			Log.t(TAG, e);
		}
		return isValid;
	}

}
