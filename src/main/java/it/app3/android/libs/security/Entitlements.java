/*
 * Serializable holder for an expiration date in text form and a list of permitted device
 * identifiers, which EntitlementsValidator fills by deserializing decrypted bytes and then checks.
 */
package it.app3.android.libs.security;

import java.io.Serializable;
import java.util.Arrays;

public class Entitlements implements Serializable {
	private static final long serialVersionUID = 8100855239722364600L;

	/**
	 * Parsed by EntitlementsValidator with the pattern yyyy-MM-dd HH:mm:ss.SSSZ; null means the
	 * entitlements never expire.
	 */
	private String expirationDate;
	/**
	 * Null skips the device check; otherwise the device ID must equal one entry exactly.
	 */
	private String[] validUdidCodes;

	public Entitlements() {
		// Default Constructor
	}

	public String getExpirationDate() {
		return this.expirationDate;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}

	public String[] getValidUdidCodes() {
		return this.validUdidCodes;
	}

	public void setValidUdidCodes(String[] validUdidCodes) {
		this.validUdidCodes = validUdidCodes;
	}

	@Override
	public String toString() {
		return "Entitlements [expirationDate=" + this.expirationDate
				+ ", validUdidCodes=" + Arrays.toString(this.validUdidCodes)
				+ "]";
	}
}
