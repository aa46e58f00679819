/*
 * Holds the settings decoded from a connection code: the server address and version, an optional
 * Wi-Fi SSID, the Charlie endpoint and credentials used for the SSH tunnel case, the client app
 * versions and the store identity. ConnectionCodeParser fills it through setters, and callers read
 * it back through getters. Nothing is validated here, so int fields that a code does not carry
 * stay 0 and string fields stay null. It is Serializable, so it can be passed whole wherever
 * serialization is used.
 */
package it.app3.android.apps.mss;

import java.io.Serializable;

public class ConnectionParameters implements Serializable {

	/**
	 * Kept fixed so that instances serialized before a compatible field change can still be read
	 * back. Changing it makes earlier serialized data unreadable.
	 */
	private static final long serialVersionUID = -1049496363495186611L;

	/**
	 * The parser sets only Direct or SSHTunnel. Until a setter runs, the field is null, not
	 * Unknown.
	 */
	public enum ConnectionType {
		Unknown,
		Direct,
		SSHTunnel
	}
	
	//code
	private int codeVer;
	
	//server
	private String wifiSsid;
	/**
	 * In the JSON form, SSHTunnel is chosen exactly when an "ssh" object is present, and only then
	 * are the Charlie fields filled.
	 */
	private ConnectionType connectionType;
	/**
	 * Only the JSON form fills the scheme and the server version. A string code leaves them null
	 * and 0, along with wifiSsid, the app versions and storeGroup.
	 */
	private String serverScheme;
	private String serverAddress;
	private int serverPort;
	private int serverVer;
	//charlie
	private String charlieAddress;
	/**
	 * The string form never sets this, so a tunnel built from a string code leaves it at 0.
	 */
	private int charliePort;
	private String charlieUser;
	private String charliePass;
	
	//client
	private int androidAppVer;
	private int iosAppVer;
	
	//store
	private String storeId;
	private String storeName;
	private String storeGroup;
	
	public int getCodeVer() {
		return codeVer;
	}
	
	public void setCodeVer(int codeVer) {
		this.codeVer = codeVer;
	}
	
	public String getWifiSsid() {
		return wifiSsid;
	}
	
	public void setWifiSsid(String wifiSsid) {
		this.wifiSsid = wifiSsid;
	}
	
	public ConnectionType getConnectionType() {
		return connectionType;
	}
	
	public void setConnectionType(ConnectionType connectionType) {
		this.connectionType = connectionType;
	}
	
	public String getServerScheme() {
		return serverScheme;
	}
	
	public void setServerScheme(String serverScheme) {
		this.serverScheme = serverScheme;
	}
	
	public String getServerAddress() {
		return serverAddress;
	}
	
	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}
	
	public int getServerPort() {
		return serverPort;
	}
	
	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}
	
	public int getServerVer() {
		return serverVer;
	}
	
	public void setServerVer(int serverVer) {
		this.serverVer = serverVer;
	}
	
	public String getCharlieAddress() {
		return charlieAddress;
	}
	
	public void setCharlieAddress(String charlieAddress) {
		this.charlieAddress = charlieAddress;
	}
	
	public int getCharliePort() {
		return charliePort;
	}
	
	public void setCharliePort(int charliePort) {
		this.charliePort = charliePort;
	}
	
	public String getCharlieUser() {
		return charlieUser;
	}
	
	public void setCharlieUser(String charlieUser) {
		this.charlieUser = charlieUser;
	}
	
	public String getCharliePass() {
		return charliePass;
	}
	
	public void setCharliePass(String charliePass) {
		this.charliePass = charliePass;
	}
	
	public int getAndroidAppVer() {
		return androidAppVer;
	}
	
	public void setAndroidAppVer(int androidAppVer) {
		this.androidAppVer = androidAppVer;
	}
	
	public int getIosAppVer() {
		return iosAppVer;
	}
	
	public void setIosAppVer(int iosAppVer) {
		this.iosAppVer = iosAppVer;
	}
	
	public String getStoreId() {
		return storeId;
	}
	
	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}
	
	public String getStoreName() {
		return storeName;
	}
	
	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}
	
	public String getStoreGroup() {
		return storeGroup;
	}
	
	public void setStoreGroup(String storeGroup) {
		this.storeGroup = storeGroup;
	}

	/**
	 * The password is printed as a fixed mask so that logging this object, as parseData does, does
	 * not write it out. Every other field appears as stored.
	 */
	@Override
	public String toString() {
		return "ConnectionParameters [codeVer=" + codeVer + ", wifiSsid="
				+ wifiSsid + ", connectionType=" + connectionType
				+ ", serverScheme=" + serverScheme + ", serverAddress="
				+ serverAddress + ", serverPort=" + serverPort
				+ ", serverVer=" + serverVer + ", charlieAddress="
				+ charlieAddress + ", charliePort=" + charliePort
				+ ", charlieUser=" + charlieUser + ", charliePass=*****"
				+ ", androidAppVer=" + androidAppVer + ", iosAppVer="
				+ iosAppVer + ", storeId=" + storeId + ", storeName="
				+ storeName + ", storeGroup=" + storeGroup + "]";
	}

}
