package it.app3.android.apps.mss.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import it.app3.android.apps.mss.R;
import it.app3.android.libs.security.Security;

/**
 * Hosts the smartlist layout after the same permission check as the other screens.
 */
public class SmartlistActivity extends FragmentActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs on every path. The early return only skips setting the layout.
		super.onCreate(savedInstanceState);
		// Return before setContentView when permission is denied.
		if( Security.permissionDenied(this) ){
			return;
		}
		
		setContentView(R.layout.smartlist_activity);
	}
}
