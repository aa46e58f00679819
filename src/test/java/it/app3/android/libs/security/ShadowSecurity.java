package it.app3.android.libs.security;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Lets tests begin behind the licence check, which no entitlement here can pass.
 */
@Implements(Security.class)
public class ShadowSecurity {

	/**
	 * Stands in for Security.permissionDenied in every AppTest sandbox; false lets each activity
	 * start.
	 */
	@Implementation
	public static boolean permissionDenied(Activity activity) {
		return false;
	}
}
