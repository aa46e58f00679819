/*
 * Shows a splash layout, then after DELAY_MSEC opens HomeActivity and finishes. The delayed start
 * is posted in onResume and removed in onPause. Leaving the screen cancels the timer, and coming
 * back starts the full two seconds again.
 */
package it.app3.android.apps.mss.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import it.app3.android.apps.mss.R;
import it.app3.android.libs.security.Security;

public class SplashActivity extends Activity {

	// VARS
	protected static final String TAG = "SplashActivity";
	private static final int DELAY_MSEC = 2000;
	
	/**
	 * Both fields stay null when the permission check fails. That is why onPause and onResume test
	 * threadHandler before using it.
	 */
	private Handler threadHandler;
	private Runnable startHomeActivityRunnable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!Security.permissionDenied(this)){
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.splash_activity);

			threadHandler = new Handler();
			startHomeActivityRunnable = new Runnable() { 
				public void run() {
					startActivity(new Intent(SplashActivity.this, HomeActivity.class));
					finish();
				}
			};
		}
	}

	@Override
	protected void onPause(){
		if(threadHandler!=null) threadHandler.removeCallbacks(startHomeActivityRunnable);
		super.onPause();
	}

	@Override
	protected void onResume(){
		if(threadHandler!=null) threadHandler.postDelayed(startHomeActivityRunnable, DELAY_MSEC);
		super.onResume();
	}

}
