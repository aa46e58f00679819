/*
 * Asks the server by GET whether the given device id is enabled for payment. consumeResponseData
 * parses the reply as a JSON object and stores its boolean "result" field, which isEnabled
 * exposes. It returns true only when both the parse and the field read succeed. A null, empty or
 * malformed response leaves enabled unchanged.
 */
package it.app3.android.apps.mss.api.payment;

import it.app3.android.libs.logger.Log;
import it.app3.android.libs.network.AbstractCall;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentCheckCall extends AbstractCall{
	
	private static final String TAG = PaymentCheckCall.class.getSimpleName();
	
	/**
	 * Defaults to false until a response with a readable "result" field is consumed.
	 */
	boolean enabled;

	public PaymentCheckCall(String deviceId) {
		this.method = HttpMethod.Get;
		this.path = "/payment/checkUser";
		
		addParameter("deviceId", deviceId);
	}

	@Override
	protected void init() {}
	
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public boolean consumeResponseData(String responseString) {
		boolean res = false;
		if(responseString != null && !responseString.equals("")) {
			JSONObject rootObj;
			try {
				rootObj = new JSONObject(responseString);
			} catch(JSONException e) {
				Log.t(TAG, e);
				return res;
			}
			
			try {
				enabled = rootObj.getBoolean("result");

				res = true;
			} catch(JSONException e) {
				Log.t(TAG, e);
			}
		}

		return res;
	}
	
}
