/*
 * Default queue listener whose callbacks only log; pass a subclass to CallQueue.setListener to
 * react to start, finish and network errors.
 */
package it.app3.android.libs.network;

import it.app3.android.libs.logger.Log;

public class CallQueueListener {
	private static final String TAG = "CallQueueListener";
	
	public CallQueueListener(){
		super();
	}

	public void onStart(CallQueue callQueue){
		Log.d(TAG,"onQueueStart");
	}
	
	public void onFinish(CallQueue callQueue){
		Log.d(TAG,"onQueueFinish");
	}
	
	public void onNetworkError(CallQueue callQueue){
		Log.d(TAG,"onNetworkError");
	}
}
