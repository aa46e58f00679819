/*
 * Turns shop call errors into user-facing dialogs. Each specific callback marks the error as
 * managed and shows a dialog. The dialog text is the server's message, the configured
 * errorMessage, or a string resource, and every dialog uses the same click listener. onError shows
 * a fallback dialog only when no earlier callback has marked the error managed, so a failure that
 * was already reported does not produce a second dialog.
 */
package it.app3.android.apps.mss.api.shop;

import android.content.Context;
import android.content.DialogInterface;

import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.helpers.DialogHelper;
import it.app3.android.libs.logger.Log;
import it.app3.android.libs.network.AbstractCall;

public class DataLogicManagedErrorCallListener extends DataLogicCallListener {

	private static final String TAG = DataLogicManagedErrorCallListener.class
			.getSimpleName();

	protected String errorMessage;
	protected DialogInterface.OnClickListener errorClickListener;
	/**
	 * Set to true by every specific handler and read only in onError.
	 */
	protected boolean managed;

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public DialogInterface.OnClickListener getErrorDismissListener() {
		return errorClickListener;
	}

	/**
	 * Stores the same field that getErrorDismissListener returns; it is attached to every dialog
	 * this class shows.
	 */
	public void setErrorDialogListener(DialogInterface.OnClickListener listener) {
		this.errorClickListener = listener;
	}

	public DataLogicManagedErrorCallListener(Context context) {
		super(context);
	}

	/**
	 * When errorMessage is null, parse errors fall back to the internal-error text.
	 */
	@Override
	public void onXMLResponseParseError(DataLogicCall dataLogicCall) {
		Log.d(TAG, "onXMLResponseParseError");
		managed = true;
		showErrorDialog(errorMessage, context.getString(R.string.internal_error));
	}

	@Override
	public void onCustomerValidationError(DataLogicCall dataLogicCall,
			String errorMsg) {
		Log.d(TAG, "onCustomerValidationError");
		managed = true;
		showErrorDialog(errorMsg);
	}

	@Override
	public void onItemNotShoppedError(DataLogicCall dataLogicCall) {
		Log.d(TAG, "onItemNotShoppedError");
		managed = true;
		showErrorDialog(context.getString(R.string.item_not_shopped_error));
	}
	
	@Override
	public void onItemNotFoundError(DataLogicCall dataLogicCall) {
		Log.d(TAG, "onItemNotFoundError");
		managed = true;
		showErrorDialog(context.getString(R.string.item_not_found_error));
	}

	@Override
	public void onShoppingClosedError(DataLogicCall dataLogicCall) {
		Log.d(TAG, "onShoppingClosedError");
		managed = true;
		showErrorDialog(context.getString(R.string.shopping_closed_error));
	}

	@Override
	public void onFreezeError(DataLogicCall dataLogicCall) {
		Log.d(TAG, "onFreezeError");
		managed = true;
		showErrorDialog(context.getString(R.string.freeze_error));
	}

	/**
	 * Calls super first so that CallListener's own handling runs before the dialog appears.
	 */
	@Override
	public void onNetworkError(AbstractCall call) {
		super.onNetworkError(call);
		managed = true;
		showErrorDialog(errorMessage, context.getString(R.string.network_error));
	}

	@Override
	public void onResourceNotFoundError(AbstractCall call) {
		super.onResourceNotFoundError(call);
		managed = true;
		showErrorDialog(errorMessage, context.getString(R.string.network_error));
	}

	@Override
	public void onInternalError(AbstractCall call) {
		super.onInternalError(call);
		managed = true;
		showErrorDialog(errorMessage, context.getString(R.string.internal_error));
	}

	@Override
	public void onServerError(AbstractCall call) {
		super.onServerError(call);
		managed = true;
		showErrorDialog(errorMessage, context.getString(R.string.internal_error));
	}

	@Override
	public void onError(AbstractCall call) {
		super.onError(call);
		// Only an error that no specific callback handled gets this generic dialog.
		if (!managed) {
			showErrorDialog(errorMessage, context.getString(R.string.internal_error));
		}
	}

	/**
	 * msg only selects the branch; the text shown is the errorMessage field. Callers always pass
	 * errorMessage, so when errorMessage is null the defaultMsg resource appears, and otherwise
	 * the custom message does.
	 */
	private void showErrorDialog(String msg, String defaultMsg) {
		DialogHelper.showDialog(context, msg != null ? errorMessage : defaultMsg,
				errorClickListener);
	}

	/**
	 * Shows the text as given. For customer validation this is the server's errorMsg, which
	 * OpenCall sets to "" when the attribute is absent.
	 */
	private void showErrorDialog(String msg) {
		DialogHelper.showDialog(context, msg, errorClickListener);
	}
}
