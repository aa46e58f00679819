/*
 * Asks for a four-character PIN and confirms a payment that an earlier screen started, using the
 * transaction id, merchant id and amount it receives as intent extras. onCreate reads the extras
 * and wires the PIN field so that Enter or D-pad center calls confirmPayment. confirmPayment turns
 * the PIN into a contract id and sends a ConfirmPaymentCall with it. On success
 * PaymentCompletedActivity opens and this screen closes; on error a dialog appears and dismissing
 * it closes this screen.
 */
package it.app3.android.apps.mss.ui.payment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.api.payment.ConfirmPaymentCall;
import it.app3.android.apps.mss.helpers.DialogHelper;
import it.app3.android.apps.mss.helpers.NetworkCallHelper;
import it.app3.android.apps.mss.helpers.PaymentHelper;
import it.app3.android.libs.network.AbstractCall;
import it.app3.android.libs.network.CallListener;
import it.app3.android.libs.security.Security;

/**
 * Payment activity asking for the PIN.
 */
public class PaymentPinActivity extends Activity {

	/**
	 * Extra keys for the launching intent. The total is a ready-formatted display string and is
	 * the only key checked for presence; the other three are passed unchanged to the confirmation
	 * call.
	 */
	public static final String Extra_Total_String = "Extra_Total_String";
	public static final String Extra_TransId_String = "Extra_TransId_String";
	public static final String Extra_MerchId_String = "Extra_MerchId_String";
	public static final String Extra_Amount_String = "Extra_Amount_String";
	
	protected String transId;
	protected String merchId;
	protected String amount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When permissionDenied reports true, setup stops here, so no layout, key listener or
		// extras are loaded.
		if(Security.permissionDenied(this)) {
			return;
		}

		setContentView(R.layout.payment_pin_activity);

		final EditText pinEditText = (EditText)findViewById(R.id.pin_edittext);

		View.OnKeyListener enterPressedListener = new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isEnterPressed = (keyCode == KeyEvent.KEYCODE_ENTER);
		    boolean isCenterPressed = (keyCode == KeyEvent.KEYCODE_DPAD_CENTER);
		    // Only the key-down event triggers, so a single key press sends one confirmation, not
		    // one for down and one for up; returning true consumes the event.
		    if (event.getAction() == KeyEvent.ACTION_DOWN && (isEnterPressed | isCenterPressed)) {
	        confirmPayment(pinEditText.getText().toString());
	        return true;
		    }
		    return false;
			}
		};

		// Enter key pressed
		pinEditText.setOnKeyListener(enterPressedListener);

		Bundle extras = getIntent().getExtras();
		// Without the total extra the activity finishes at once; the ids and amount themselves are
		// not checked and can be null if the caller left them out.
		if(extras != null && extras.containsKey(Extra_Total_String)) {
			((TextView)findViewById(R.id.total_price_textview)).setText(extras.getString(Extra_Total_String));
			transId = extras.getString(Extra_TransId_String);
			merchId = extras.getString(Extra_MerchId_String);
			amount = extras.getString(Extra_Amount_String);
		} else {
			finish();
		}		
	}

	public void confirmPayment(String insertedPin) {

		// Only the length is checked: "123" or "12345" shows the invalid-PIN dialog and sends
		// nothing, while any four characters go on.
		if(insertedPin.length() != 4) {
			DialogHelper.showDialog(this, getString(R.string.invalid_pin), null);
		} else {

			// The call below receives the contract id derived from the PIN, not the PIN string.
			String contractId = PaymentHelper.createContractId(this, insertedPin);

			final ConfirmPaymentCall confirmPaymentCall = new ConfirmPaymentCall(transId, merchId, contractId, amount);
			confirmPaymentCall.setListener(new CallListener() {
				@Override
				public void onFinish(AbstractCall call) {
					super.onFinish(call);
					paymentSuccess();
				}
				
				@Override
				public void onError(AbstractCall call) {
					super.onError(call);
					// Dismissing the error dialog closes this screen through confirmPaymentFailed,
					// so a retry means starting the payment again.
					DialogHelper.showDialog(PaymentPinActivity.this, "Si è verificato un errore", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							confirmPaymentFailed();
						}
					});				
				}
			});

			// Connection and socket timeouts in ms, the same as when starting the payment.
			NetworkCallHelper.execute(this, confirmPaymentCall, 5000, 60 * 1000);
		}
	}

	/**
	 * Finishing here keeps Back on the completed screen from returning to PIN entry.
	 */
	public void paymentSuccess() {
		startActivity(new Intent(this, PaymentCompletedActivity.class));
		finish();
	}

	public void confirmPaymentFailed() {
		finish();
	}
}
