/*
 * Default listener for shop commands. Each shop-specific callback only logs its own name at debug
 * level, while the network, resource, internal, server and generic error callbacks defer to
 * CallListener. DataLogicCall casts its listener to this type, so shop calls can raise the extra
 * callbacks. Subclasses override them to react, using the stored context.
 */
package it.app3.android.apps.mss.api.shop;

import android.content.Context;

import it.app3.android.libs.logger.Log;
import it.app3.android.libs.network.AbstractCall;
import it.app3.android.libs.network.CallListener;

public class DataLogicCallListener extends CallListener {

	private static final String TAG = DataLogicCallListener.class.getSimpleName();

	/**
	 * Kept for subclasses, which use it to load string resources and show dialogs.
	 */
	protected Context context;

	public DataLogicCallListener(Context context) {
		super();

		this.context = context;
	}

	public void onXMLResponseParseError(DataLogicCall dataLogicCall) {
		Log.d(TAG, "onXMLResponseParseError");
	}

	public void onCustomerValidationError(DataLogicCall dataLogicCall,
			String errorMsg) {
		Log.d(TAG, "onCustomerValidationError");
	}

	public void onItemNotFoundError(DataLogicCall dataLogicCall) {
		Log.d(TAG, "onItemNotFoundError");
	}
	
	public void onAlreadyShoppedWeightingBag(DataLogicCall dataLogicCall) {
		Log.d(TAG, "onAlreadyShoppedWeightingBag");
	}

	public void onShoppingClosedError(DataLogicCall dataLogicCall) {
		Log.d(TAG, "onShoppingClosedError");
	}

	public void onFreezeError(DataLogicCall dataLogicCall) {
		Log.d(TAG, "onFreezeError");
	}

	public void onItemNotShoppedError(DataLogicCall dataLogicCall) {
		Log.d(TAG, "onItemNotShoppedError");
	}

	/**
	 * These overrides only delegate, so their behaviour is exactly CallListener's until a subclass
	 * replaces them.
	 */
	@Override
	public void onNetworkError(AbstractCall call) {
		super.onNetworkError(call);
	}

	@Override
	public void onResourceNotFoundError(AbstractCall call) {
		super.onResourceNotFoundError(call);
	}

	@Override
	public void onInternalError(AbstractCall call) {
		super.onInternalError(call);
	}

	@Override
	public void onServerError(AbstractCall call) {
		super.onServerError(call);
	}

	@Override
	public void onError(AbstractCall call) {
		super.onError(call);
	}
}
