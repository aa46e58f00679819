/*
 * Settings screen that hides the log and payment sections when the customization disables them,
 * mirrors the log-recording preference and shows the version and a help dialog. Click handlers
 * turn a file log appender on external storage on or off, email that log file, open registration
 * and launch the payment scanners. onActivityResult links the flows: a returned scan result goes
 * as a URL to the payment PIN activity, and a return from the email app shows a thanks dialog.
 */
package it.app3.android.apps.mss.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.helpers.DialogHelper;
import it.app3.android.apps.mss.ui.payment.PaymentActivateServicePinActivity;
import it.app3.android.apps.mss.ui.payment.PaymentActivateServiceScannerActivity;
import it.app3.android.apps.mss.ui.payment.PaymentCheckServiceScannerActivity;
import it.app3.android.apps.mss.ui.widgets.ActionBar;
import it.app3.android.libs.helpers.ResourcesHelper;
import it.app3.android.libs.logger.AndroidFileLogAppender;
import it.app3.android.libs.logger.ILogAppender;
import it.app3.android.libs.logger.Log;
import it.app3.android.libs.security.Security;

import java.io.File;
import java.util.List;

public class SettingsActivity extends Activity {

	/**
	 * Request codes let onActivityResult tell a return from the email app apart from a return from
	 * the payment scanner.
	 */
	private static final int ACTIVITY_SEND_EMAIL_ID = 2;
	private static final int ACTIVITY_SCANNER_ID = 3;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		if( Security.permissionDenied(this) ){
			return;
		}

        setContentView(R.layout.settings_activity);

		if( !MSSApplication.getCustomization().isLoggerEnabled()){
			findViewById(R.id.log_settings_layout).setVisibility(View.GONE);
		}

		if( !MSSApplication.getCustomization().isPaymentEnabled()){
			findViewById(R.id.payment_settings_layout).setVisibility(View.GONE);
		}
		
		ToggleButton enableLogToggleButton = (ToggleButton) findViewById(R.id.enable_log_togglebutton);
	    // The toggle starts from the stored preference, not from whether a file appender is
	    // attached to the logger right now.
	    enableLogToggleButton.setChecked(MSSApplication.getPreferences().isRecordingLog());
	    
	    TextView appVersionTextView = (TextView)findViewById(R.id.app_version_textview);
	    appVersionTextView.setText(MSSApplication.getPreferences().getVersionDescription());
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.createRightButton(R.drawable.ic_information,new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openHelp();
			}
		});
    } 

	private void openRegistration(){
		Intent intent = new Intent(this,MSSApplication.getCustomization().getRegistrationActivityClass());
		startActivity(intent);
	}

    private void openHelp(){
		String rawHTML = ResourcesHelper.readTextRawResource(getResources(), R.raw.help);
		// The help dialog opens only when the raw help resource could be read.
		if( rawHTML != null){
			DialogHelper.showHTMLDialog(this, getString(R.string.help), rawHTML, getString(R.string.close), null, null);
		}
    }
    
    /**
     * These public handlers take one View argument, the form Android requires for onClick
     * attributes declared in layouts.
     */
    public void onRegistrationClick(View v){
		openRegistration();
    }
    
    public void onToggleButtonEnableLogClick(View v){
		boolean value = ((ToggleButton) v).isChecked();
		if(value){
			// The file is named after the customization target and placed in the external storage
			// root, the same path sendEmailLog attaches; target "shop" gives shop.log.
			String logName = MSSApplication.getCustomization().getTarget() + ".log";
			String logPath = Environment.getExternalStorageDirectory().getPath();

			Log.getAppenders().add(new AndroidFileLogAppender(logName,logPath));
		} else {
			List<ILogAppender> logList = Log.getAppenders();
			// Walking from the end lets removal by index skip nothing: removing index 2 shifts
			// only later entries, which were already checked.
			for (int i = logList.size() - 1; i >= 0; i--)
			{
				if (logList.get(i) instanceof AndroidFileLogAppender)
					Log.getAppenders().remove(i);
			}
		}
		// The preference is saved either way, so the toggle starts in the same state next time.
		MSSApplication.getPreferences().setRecordingLog(value);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if ( requestCode == ACTIVITY_SEND_EMAIL_ID ){
    		// The thanks dialog shows whatever the result code, since only the request code is
    		// checked.
    		DialogHelper.showDialog(this, getString(R.string.send_log_thanks),null);
    	} else if ( requestCode == ACTIVITY_SCANNER_ID && data != null && data.getExtras()!=null && data.getExtras().containsKey(PaymentActivateServiceScannerActivity.Extra_ScannerResult_String) ){
    		String scanResult = data.getExtras().getString(PaymentActivateServiceScannerActivity.Extra_ScannerResult_String);
			Intent intent = new Intent(this,PaymentActivateServicePinActivity.class);
			intent.putExtra(PaymentActivateServicePinActivity.Extra_Url_String, scanResult);
			startActivity(intent);
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onButtonSendLogClick(View v){
    	// Device info is logged first so it is written to the log file before the file is
    	// attached.
    	Log.deviceInfo(this);
    	sendEmailLog();
    }
    
	private void sendEmailLog(){
	    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	    emailIntent.setType("text/plain");
	    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,  getResources().getStringArray(R.array.email_log_addresses));
	    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[" + MSSApplication.getCustomization().getTarget() + "] " + getString(R.string.email_log_subject));
	    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.email_log_text));
	    String logName = MSSApplication.getCustomization().getTarget() + ".log";
	    // The attached file URI points to the same file the appender enabled in
	    // onToggleButtonEnableLogClick writes.
	    Uri fileUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath(),logName));
	    emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, fileUri);
		startActivityForResult(emailIntent,ACTIVITY_SEND_EMAIL_ID);
	}

    public void onButtonDeviceMatchPaymentClick(View v){
    	Intent intent = new Intent(this, PaymentActivateServiceScannerActivity.class);
		// Requested with ACTIVITY_SCANNER_ID so the scanned result comes back to
		// onActivityResult.
		startActivityForResult(intent,ACTIVITY_SCANNER_ID);
    }

    public void onButtonCheckServicePaymentClick(View v){
    	Intent intent = new Intent(this, PaymentCheckServiceScannerActivity.class);
		startActivity(intent);
    }
    
}
