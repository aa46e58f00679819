/*
 * Blocks an activity whose entitlements fail. It reads the raw entitlements resource and has
 * EntitlementsValidator decrypt and parse it, then checks expiry and then the device, in that
 * order. The first failing check shows an error dialog and returns true, and the later checks are
 * skipped.
 */
package it.app3.android.libs.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import it.app3.android.libs.R;
import it.app3.android.libs.helpers.ResourcesHelper;

public final class Security {
	public static boolean permissionDenied(final Activity activity) {
		if (!Security.isDebuggable()) {
			// Constructing the validator checks the READ_PHONE_STATE permission, which reading the
			// device ID in isInvalidOnThisDevice needs.
			final EntitlementsValidator validator = new EntitlementsValidator(
					activity);
			final byte[] data = ResourcesHelper.readByteRawResource(
					activity.getResources(), R.raw.entitlements);
			// Verifying if able to initialize the validator.
			if (!validator.initialize(data)) {
				showErrorDialog(
						activity,
						activity.getString(R.string.error_security_initialization));
				return true;
			}

			// Verifying if the app is expired.
			if (validator.isExpired()) {
				showErrorDialog(
						activity,
						activity.getString(R.string.error_security_application_expired));
				return true;
			}

			// Verifying if this device is valid or not.
			if (validator.isInvalidOnThisDevice()) {
				showErrorDialog(
						activity,
						activity.getString(R.string.error_security_invalid_device));
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false, so permissionDenied always runs its checks.
	 */
	private static boolean isDebuggable() {
		return false;
	}

	private static void showErrorDialog(final Activity activity, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message);
		builder.setPositiveButton(activity.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// show() does not wait for the user, so permissionDenied has already
						// returned true by the time this closes the activity.
						activity.finish();
					}
				});
		builder.create().show();
	}
}
