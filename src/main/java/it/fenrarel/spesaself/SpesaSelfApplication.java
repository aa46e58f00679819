/*
 * Application class that starts ACRA crash reporting and logs its creation; the annotation has
 * ACRA report crashes through a status-bar notification, with texts and icons taken from
 * resources.
 */
package it.fenrarel.spesaself;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.libs.logger.Log;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
	formKey = "",
	mode = ReportingInteractionMode.NOTIFICATION,
	resNotifTickerText = R.string.crash_notif_ticker_text,
	resNotifTitle = R.string.crash_notif_title,
	resNotifText = R.string.crash_notif_text,
	resNotifIcon = android.R.drawable.stat_notify_error,
	resDialogTitle = R.string.crash_dialog_title,
	resDialogIcon = android.R.drawable.ic_dialog_info,
	resDialogText = R.string.crash_dialog_text,
	resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
	resDialogOkToast = R.string.crash_dialog_ok_toast,

	resToastText = R.string.crash_toast_text
	)


public class SpesaSelfApplication extends MSSApplication {
	private static final String TAG = SpesaSelfApplication.class.getSimpleName();
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Runs after super.onCreate so the parent setup completes first; ACRA.init reads the
    	// @ReportsCrashes settings declared on this class.
    	ACRA.init(this);
    	
        Log.i(TAG, "SpesaSelf application created");
    }
}
