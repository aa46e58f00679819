/*
 * Runs a network call on a new background thread behind a please-wait progress dialog. Each method
 * shows the dialog on the calling thread and builds a fresh CallQueue from the application's
 * network client. On the worker thread it adds the call, runs the queue synchronously and then
 * dismisses the dialog. setupClientAndExecute first sets the client up; if that fails it skips the
 * call and reports onError on the UI thread.
 */
package it.app3.android.apps.mss.helpers;

import android.app.Activity;
import android.app.ProgressDialog;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.R;
import it.app3.android.libs.network.AbstractCall;
import it.app3.android.libs.network.CallQueue;

public class NetworkCallHelper {
	
	public static void execute(final Activity activity, final AbstractCall call) {
		// Returns as soon as the thread starts, and nothing about the call's outcome comes back
		// from here.
		final ProgressDialog dialog = ProgressDialog.show(activity, "", activity.getString(R.string.please_wait));
        final CallQueue queue = MSSApplication.getNetworkClient().createQueue();
        new Thread(new Runnable() {
            public void run() {
                queue.addCall(call);
                queue.executeSync();
                dialog.dismiss();
            }
        }).start();
	}
	
	public static void execute(final Activity activity, final AbstractCall call, final int connectionTimeout, final int socketTimeout) {
		final ProgressDialog dialog = ProgressDialog.show(activity, "", activity.getString(R.string.please_wait));
        final CallQueue queue = MSSApplication.getNetworkClient().createQueue();
        new Thread(new Runnable() {
            public void run() {
                queue.addCall(call);
                // Same flow as the first execute, with the two timeouts passed to the queue for
                // this run.
                queue.executeSync(connectionTimeout, socketTimeout);
                dialog.dismiss();
            }
        }).start();
	}

	public static void setupClientAndExecute(final Activity activity, final AbstractCall call, 
			final SetupClientListener listener) {
		
		final ProgressDialog dialog = ProgressDialog.show(activity, "", activity.getString(R.string.please_wait));
        final CallQueue queue = MSSApplication.getNetworkClient().createQueue();
        new Thread(new Runnable() {
            public void run() {
            	boolean rc = MSSApplication.getNetworkClient().setup();
            	if(!rc) {
            		dialog.dismiss();
            		// onError is posted to the UI thread so the listener can touch views; the
            		// progress dialog has already been dismissed by then.
            		activity.runOnUiThread(new Runnable() {
						@Override public void run() {
							listener.onError();
						}
					});
            	}
            	else {
	                queue.addCall(call);
	                queue.executeSync();
	                dialog.dismiss();
            	}
            }
        }).start();
	}
	
	/*
	 * LISTENERS
	 */
	
	public interface SetupClientListener {
		public abstract void onError();
	}

}
