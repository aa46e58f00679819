/*
 * Takes a PIN entered twice and derives a contract id from it and a device id. It posts these,
 * with the device maker and model, as JSON to the URL taken from the launching intent. onCreate
 * reads the URL and finishes if it is missing. The send button validates the fields.
 * sendMatchDeviceRequest builds the request on the UI thread and runs it on a background thread.
 * showDialog brings each outcome message back to the UI thread. A 200 reply shows a completion
 * dialog that closes the activity, while 404, 400 and any other status or exception show their own
 * error messages.
 */
package it.app3.android.apps.mss.ui.payment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.helpers.DialogHelper;
import it.app3.android.apps.mss.helpers.PaymentHelper;
import it.app3.android.libs.logger.Log;
import it.app3.android.libs.security.Security;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class PaymentActivateServicePinActivity extends Activity {
	
	public static final String Extra_Url_String = "Extra_Url_String";
	
	private static final String TAG = "PaymentActivateServicePinActivity";
	
	private String url;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!Security.permissionDenied(this)){
			setContentView(R.layout.payment_activate_service_pin_activity);
			
			Bundle extraBundle = getIntent().getExtras();
			// Without this extra the activity finishes and url stays null.
			if (extraBundle != null && extraBundle.containsKey(Extra_Url_String)) {
				url = extraBundle.getString(Extra_Url_String);
			} else {
				finish();
			}
		}
	}

	public void onButtonSendClick(View v){
		matchDeviceCall();
	}
	
	public void matchDeviceCall() {
		String pin = ((EditText) findViewById(R.id.pin_edittext)).getText().toString();
		String pin2 = ((EditText) findViewById(R.id.pin_confirm_edittext)).getText().toString();
		// Length is checked before equality, so "123" typed in both fields gets the not-valid
		// message, not the mismatch one.
		if (pin.length() >= 4 && pin2.length() >= 4) {
			if (!pin.equals(pin2)) {
				DialogHelper.showDialog(this, getString(R.string.payment_pin_not_match), null);
			} else {
				
				// Only the value returned here goes into the JSON. The PIN string itself is not
				// placed in the request body.
				String contractId = PaymentHelper.createContractId(this, pin);
				String deviceId = PaymentHelper.createDeviceId(this);
				String device = Build.MANUFACTURER + " " + Build.MODEL;
				sendMatchDeviceRequest(contractId, device, deviceId);
				
			}
		} else {
			DialogHelper.showDialog(this, getString(R.string.payment_pin_not_valid), null);
		}
	}

	private void sendMatchDeviceRequest(String contractId, String device, String deviceId) {
		
		JSONObject jsonParams = new JSONObject();
		
		final HttpPost call = new HttpPost("http://" + url);
		
		call.addHeader("User-Agent", getUserAgent());
		call.addHeader("Content-Type", "application/json");

		String json;
	
		// JSONObject.put can throw JSONException. On that path the generic error dialog is shown
		// and no request is sent.
		try {
			jsonParams.put("contract_id", contractId);
			jsonParams.put("device_id", deviceId);
			jsonParams.put("device", device);
			json = jsonParams.toString();
			
		} catch (Exception e) {
			showDialog(getString(R.string.payment_registration_error_generic), null);
			Log.t(TAG, e);
			return;
		}

		try {
			StringEntity stringEntity = new StringEntity(json, "UTF-8");
			stringEntity.setContentType("text/json");
			call.setEntity(stringEntity);
		} catch (UnsupportedEncodingException e) {
			showDialog(getString(R.string.payment_registration_error_generic), null);
			Log.t(TAG, e);
			return;
		}

		// The progress dialog opens before the thread starts. Both the response path and the
		// exception path dismiss it.
		final Dialog progressDialog = ProgressDialog.show(this, null, getString(R.string.please_wait));

		// execute in a background task
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "executing call: " + call.getURI());
				try {
					HttpClient httpclient = new DefaultHttpClient();
					// execute blocks until the server answers, which is why this runs off the UI
					// thread.
					HttpResponse httpResponse = httpclient.execute(call);

					
					progressDialog.dismiss();
					
					// log status code
					Log.d(TAG, "call finished. status code: " + httpResponse.getStatusLine().getStatusCode());

					// Only 200, 404 and 400 have their own messages. Every other status falls
					// through to the generic error.
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						
						showDialog(getString(R.string.payment_registration_completed), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
					} else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND)  {
						showDialog(getString(R.string.payment_registration_error_404), null);
						
					} else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST)  {
						showDialog(getString(R.string.payment_registration_error_400), null);
					
					} else {
						showDialog(getString(R.string.payment_registration_error_generic), null);	
					}
				} catch (Exception e) {
					progressDialog.dismiss();
					showDialog(getString(R.string.payment_registration_error_generic), null);
					Log.t(TAG, e);
				}
			}
		}).start();
	}

	/**
	 * Builds "package/version (Linux; Android)". For example, package name a.b with version 1.0
	 * gives "a.b/1.0 (Linux; Android)". If the package info is not found, the plain "Linux;
	 * Android" is kept.
	 */
	private String getUserAgent(){
		String userAgent = "Linux; Android";
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			userAgent = String.format("%1$s/%2$s (Linux; Android)", pi.packageName, pi.versionName);
		}catch (PackageManager.NameNotFoundException e) { }
		return userAgent;
	}
	
	/**
	 * Callers on the background thread must not touch the UI directly, so the dialog is posted
	 * with runOnUiThread. A null listener is passed unchanged to DialogHelper.
	 */
	private void showDialog(final String message, final DialogInterface.OnClickListener onClickListener) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogHelper.showDialog(PaymentActivateServicePinActivity.this, message, onClickListener);
			}
		});
	}

}
