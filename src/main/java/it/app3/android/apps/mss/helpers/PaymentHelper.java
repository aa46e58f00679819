/*
 * Derives identifiers from device info and a generic hash. Two methods return SHA-1 digests
 * encoded as unpadded single-line Base64, and calcHash returns an uppercase hex SHA-1. Failures in
 * the digest step end in a null result.
 */
package it.app3.android.apps.mss.helpers;

import android.content.Context;
import android.util.Base64;

import it.app3.android.libs.logger.Log;
import it.app3.android.libs.utils.DeviceInfo;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PaymentHelper {

	private static final String TAG = PaymentHelper.class.getSimpleName();

	public static String createContractId(Context context, String pin) {
		String ris = null;
		try {
			DeviceInfo.init(context);
			// The contract id hashes the fixed prefix AU, then the device info, then the pin, so
			// the same device info and pin give the same id; the 20-byte digest encodes to 27
			// Base64 characters without padding.
			String id = "AU" + DeviceInfo.getDeviceInfo() + pin;
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(id.getBytes());
			ris = new String(Base64.encode(md.digest(), Base64.NO_PADDING | Base64.NO_WRAP));
		} 
		catch (Exception e) {
			Log.t(TAG, e);
		}
		return ris;
	}
	
	public static String createDeviceId(Context context) {
		String ris = null;
		try {
			DeviceInfo.init(context);
			String id = DeviceInfo.getDeviceInfo();
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(id.getBytes());
			ris = new String(Base64.encode(md.digest(), Base64.NO_PADDING | Base64.NO_WRAP));
		} 
		catch (Exception e) {
			Log.t(TAG, e);
		}
		return ris;
	}

	public static String calcHash(String input) {
		String result = null;
		StringBuffer sb = new StringBuffer();
		try {
			MessageDigest m = MessageDigest.getInstance("SHA-1");
			m.update(input.getBytes("UTF-8"));
			byte[] u = m.digest();
			// Each byte is masked to 0..255 and padded to two digits, so 0x0A becomes 0A, giving
			// 40 hex characters in all.
			for (int i=0; i < u.length; i++) {
				String s = Integer.toHexString(0xff & u[i]);
				if (s.length() == 1) {
					s = "0" + s;
				}
				sb.append(s.toUpperCase());
			}
			result = sb.toString();
		} 
		catch (NoSuchAlgorithmException e) {
			// result stays null
		}
		catch (UnsupportedEncodingException e) {
			// result stays null
		}
		return result;
	}
}
