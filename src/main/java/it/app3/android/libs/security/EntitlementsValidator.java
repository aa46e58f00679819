package it.app3.android.libs.security;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import it.app3.android.libs.helpers.PermissionsHelper;
import it.app3.android.libs.logger.Log;
import it.app3.android.libs.security.crypto.AESCrypto;
import it.app3.android.libs.security.crypto.VSCrypto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Tool class used to validate the entitlements file.
 *
 */
public final class EntitlementsValidator {
	/**
	 * Loads the entitlements from an encrypted, serialized blob and answers expiry and device
	 * checks.
	 */
	private static final String TAG = EntitlementsValidator.class.getSimpleName();

	// This is necessary to decrypt the Digital Rights file. This is stored
	// encoded, so the
	// real key can't be known in a simple way.
	private static final String KEY = "XENPh8VnFo9rXB9Xj2lSallWVyZ63xuU";

	private Context context;
	private Entitlements entitlements;
	private Date expirationDate;

	/**
	 * Class constructor.
	 *
	 * @param context
	 */
	public EntitlementsValidator(Context context) {
		this.context = context;
		// Requests READ_PHONE_STATE here because isInvalidOnThisDevice reads the device ID.
		PermissionsHelper.verifyPermissions(context,
				new String[] { Manifest.permission.READ_PHONE_STATE });
	}

	/**
	 * Initializes the validator and parses the entitlements.
	 *
	 * @param data
	 *            input data
	 * @return true for a valid entitlement received, false otherwise
	 */
	public boolean initialize(final byte[] data) {
		// Returns false on any failure: null data, decryption, deserialization, a wrong class or
		// an unparsable date.
		if (data == null)
			return false;
		Object o;
		try {
			// The AES key is the Base64-decoded KEY passed through the native VSCrypto decrypt.
			AESCrypto crypto = new AESCrypto(new VSCrypto().decrypt(Base64
					.decode(KEY.getBytes(), Base64.DEFAULT)));
			byte[] decryptedData = crypto.decrypt(data);
			o = getObject(decryptedData);
			// A payload of any other class throws ClassCastException, which the catch turns into
			// false.
			this.entitlements = (Entitlements) o;
		} catch (Exception ex) {
			Log.t(TAG, ex);
			return false;
		}

		if (this.entitlements == null)
			return false;
		else if (this.entitlements.getExpirationDate() != null) {
			try {
				SimpleDateFormat df = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
				// Example of the accepted form: "2020-01-31 23:59:59.000+0100".
				this.expirationDate = df.parse(this.entitlements
						.getExpirationDate());
			} catch (Exception e) {
				Log.t(TAG, e);
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks if the entitlements has expired.
	 *
	 * @return true if the entitlement has expired, false otherwise
	 */
	public boolean isExpired() {
		// A missing expiry date never expires.
		if (this.expirationDate == null)
			return false;

		// Compares against the device clock, so changing the clock changes the result.
		Date currentDate = new Date();
		return currentDate.after(this.expirationDate);
	}

	/**
	 * Checks if the device where the application is currently running is
	 * not authorised.
	 *
	 * @return true if the device is not authorised, false otherwise
	 */
	public boolean isInvalidOnThisDevice() {
		boolean isAuthorised = false;
		// Call only after initialize returned true; entitlements is null before that.
		if (this.entitlements.getValidUdidCodes() != null) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String udid = tm.getDeviceId();
			for (String udidCode : this.entitlements.getValidUdidCodes())
				if (udidCode.equals(udid)) {
					isAuthorised = true;
					break;
				}

			if (!isAuthorised) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Transforms a byte array in an Java object.
	 *
	 * @param data
	 *            the input data
	 * @return The generic object
	 * @throws IOException
	 */
	private Object getObject(byte[] data) throws IOException {
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		ObjectInput in = new ObjectInputStream(bis);
		Object o = null;

		try {
			// A ClassNotFoundException is logged and yields null, which initialize treats as
			// invalid.
			o = in.readObject();
		} catch (ClassNotFoundException e) {
			Log.t(TAG, e);
		}

		bis.close();
		in.close();

		return o;
	}
}
