/*
 * Shows the payment-completed screen with the stored username and blocks the back button. On close
 * it resets the server session and opens HomeActivity with a flag marking the shopping as closed.
 */
package it.app3.android.apps.mss.ui.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.helpers.ViewHelper;
import it.app3.android.apps.mss.ui.HomeActivity;
import it.app3.android.libs.security.Security;

public class PaymentCompletedActivity extends Activity {
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!Security.permissionDenied(this)) {
			setContentView(R.layout.payment_completed_activity);

			String userName = MSSApplication.getPreferences().getUsername();
			
			ViewHelper.setTextOnTextView(this, R.id.endpay_user_name_textview, userName);
			
		}
	}

	/**
	 * With back disabled, the close button is the only way out, so the session reset in
	 * onCloseButtonClick always runs before leaving.
	 */
	@Override
	 public void onBackPressed() {
	 	// do nothing
	 }
	
	public void  onCloseButtonClick (View v) {
		// There is no finish call here. With FLAG_ACTIVITY_CLEAR_TOP, if HomeActivity is already
		// in the task, the activities above it, this one included, are removed.
		MSSApplication.getServerSession().reset();
		Intent startIntent = new Intent(this, HomeActivity.class);
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startIntent.putExtra(HomeActivity.Extra_ShoppingClosed_Boolean, true);
		startActivity(startIntent);
	}
}
