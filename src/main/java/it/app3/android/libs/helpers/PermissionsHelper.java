package it.app3.android.libs.helpers;

import android.content.Context;
import android.content.pm.PackageManager;

import it.app3.android.libs.R;

public final class PermissionsHelper {
	/**
	 * Metodo che effettua i controlli base. <br/>
	 * <ul>
	 * <li>controllo la presenza dei permessi necessari</li>
	 * </ul>
	 */
	public static void verifyPermissions(Context context, String[] permissions) {
		// Throws on the first permission not granted to this package. The message is the resource
		// string formatted with that permission name.
		for (String permission : permissions)
			if (context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_DENIED)
				throw new RuntimeException(String.format(context.getString(R.string.error_permission_missing), permission));
	}
}
