package it.app3.android.libs.network;

import it.app3.android.libs.logger.Log;

/**
 * Builds the calls for adjacent pages; the default hasPrev and hasNext return false, meaning there
 * are no pages.
 */
public abstract class CallPager {
	private static final String TAG = "CallPager";
	protected AbstractCall call;
	
	public CallPager(AbstractCall call) {
		super();
		this.call = call;
	}

	public boolean hasPrev(){
		return false;
	}
	
	public boolean hasNext(){
		return false;
	}
	
	/**
	 * Needs a public no-argument constructor on the call class, else gives null. Parameters,
	 * listener, uri and queue are not copied.
	 */
	protected AbstractCall cloneCall(){
		AbstractCall result = null;
		if(call != null){
			try {
				result = call.getClass().newInstance();
			} catch (Exception e) {
				Log.e(TAG,e);
				return null;
			}
			result.client = call.client;
			result.method = call.method;
			result.path = call.path;
			
			//cache parameters
			result.cacheKey = call.cacheKey;
			result.cacheMode = call.cacheMode;		
		}
		return result;
	}
	
	public abstract AbstractCall getNextCall();
	public abstract AbstractCall getPrevCall();
}
