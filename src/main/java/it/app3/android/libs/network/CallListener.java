/*
 * Default ICallListener that each AbstractCall starts with; every callback only logs its name,
 * errors at error level, so subclasses override just the events they need.
 */
package it.app3.android.libs.network;

import it.app3.android.libs.logger.Log;

public class CallListener implements ICallListener {
	private static final String TAG = "CallListener";
	
	public CallListener() {
		super();
	}

	@Override
	public void onStart(AbstractCall call){
		Log.d(TAG, "onStart");
	}
	
	@Override
	public void onFinish(AbstractCall call){
		Log.d(TAG, "onFinish");
	}
	
	@Override
	public void onError(AbstractCall call){
		Log.e(TAG, "onError");
	}
	
	/**
	 * Also logs the boolean; this runs after onFinish(call) or onError(call) for the same call.
	 */
	@Override
	public void onFinish(AbstractCall call, boolean exitStatus){
		Log.d(TAG, "onFinish "+exitStatus);
	}
	
	@Override
	public void onNetworkError(AbstractCall call) {
		Log.e(TAG, "onNetworkError");
	}
	
	@Override
	public void onResourceNotFoundError(AbstractCall call) {
		Log.e(TAG, "onResourceNotFoundError");
	}
	
	@Override
	public void onUnauthorized(AbstractCall call){
		Log.e(TAG, "onUnauthorized");
	}
	
	@Override
	public void onInternalError(AbstractCall call) {
		Log.e(TAG, "onInternalError");
	}
	
	@Override
	public void onServerError(AbstractCall call) {
		Log.e(TAG, "onServerError");
	}
	
	@Override
	public void onMethodNotAllowed(AbstractCall call) {
		Log.e(TAG, "onMethodNotAllowed");
	}
}
