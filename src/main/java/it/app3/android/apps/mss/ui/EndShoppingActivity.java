/*
 * Shows the end-of-shopping summary: the user name, the basket total and the number of items. From
 * here the user can pay in the shop lane, change lane, or pay by mobile when payment is enabled in
 * the customization. Paying in the lane resets the server session and returns to HomeActivity with
 * the shopping-closed flag. Mobile payment runs StartPaymentCall, and on success
 * PaymentPinActivity is opened with the transaction, merchant and amount the server returned. The
 * back button is swallowed, so the screen can only be left through these actions.
 */
package it.app3.android.apps.mss.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.api.payment.StartPaymentCall;
import it.app3.android.apps.mss.helpers.DialogHelper;
import it.app3.android.apps.mss.helpers.FormatterHelper;
import it.app3.android.apps.mss.helpers.NetworkCallHelper;
import it.app3.android.apps.mss.helpers.ViewHelper;
import it.app3.android.apps.mss.models.Basket;
import it.app3.android.apps.mss.ui.payment.PaymentPinActivity;
import it.app3.android.libs.network.AbstractCall;
import it.app3.android.libs.network.CallListener;
import it.app3.android.libs.security.Security;

public class EndShoppingActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!Security.permissionDenied(this))
		{
			setContentView(R.layout.end_shopping_activity);
			ViewHelper.setTextOnTextView(this, R.id.endshop_user_name_textview, MSSApplication.getPreferences()
					.getUsername());
			Basket basket = MSSApplication.getServerSession().getBasket();
			
			// The discount is subtracted only when it is positive: gross 20.00 with discount 2.50
			// shows 17.50, while a zero discount shows the gross price.
			if (basket.getBasketActualDiscount() > 0)
			{
				ViewHelper.setTextOnTextView(this, R.id.endshop_price_textview,
						FormatterHelper.formatPrice(this, basket.getGrossPrice() - basket.getBasketActualDiscount()));
			}
			else
			{
				ViewHelper.setTextOnTextView(this, R.id.endshop_price_textview,
						FormatterHelper.formatPrice(this, basket.getGrossPrice()));
			}
			ViewHelper.setTextOnTextView(this, R.id.endshop_amount_textview,
					FormatterHelper.formatAmount(this, basket.getShoppedItemsNumber()));
			// The pay button is only made visible here; whether it is enabled is decided in
			// onResume.
			if (MSSApplication.getCustomization().isPaymentEnabled())
			{
				findViewById(R.id.endshop_pay_button).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (MSSApplication.getCustomization().isPaymentEnabled())
		{
			// This is re-read on every resume, so a change to the payment-activated preference
			// made while this screen was hidden takes effect on return.
			findViewById(R.id.endshop_pay_button).setEnabled(MSSApplication.getPreferences()
					.isPaymentActivated());
		}
	}

	/**
	 * The empty body keeps the back key from finishing this screen.
	 */
	@Override
	public void onBackPressed()
	{
		// disallow canceling this activity
	}

	public void onPayInShopLaneButtonClick(View v)
	{
		DialogHelper.showDialog(this, getString(R.string.end_shopping_close_warning), getString(R.string.confirm),
				getString(R.string.cancel), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Only the confirm button closes the shopping; any other button does
						// nothing here.
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							close();
						}
					}
				});
	}

	public void close()
	{
		// The session is reset before HomeActivity starts, so it sees no active shopping.
		MSSApplication.getServerSession().reset();
		Intent intent = new Intent(this, HomeActivity.class);
		// CLEAR_TOP removes the activities above an existing HomeActivity in the task, so the
		// shopping screens are not left on the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// HomeActivity checks for this key to show the goodbye smile.
		intent.putExtra(HomeActivity.Extra_ShoppingClosed_Boolean, true);
		startActivity(intent);
	}

	public void onChangeShopLaneButtonClick(View v)
	{
		startActivity(new Intent(this, ChangeShoppingLaneActivity.class));
	}

	public void onPayWithMobileButtonClick(View v)
	{
		double amount = MSSApplication.getServerSession().getBasket().getGrossPrice();

		startPayment(amount);
	}

	public void startPayment(double amount)
	{
		final StartPaymentCall startPaymentCall = new StartPaymentCall();
		startPaymentCall.setListener(new CallListener()
		{

			@Override
			public void onFinish(AbstractCall call)
			{
				super.onFinish(call);
				// The values come from the completed call object, not from the amount passed in.
				startPaymentSuccess(startPaymentCall.getTransId(), startPaymentCall.getMerchId(),
						startPaymentCall.getAmount());
			}

			@Override
			public void onError(AbstractCall call)
			{
				super.onError(call);
				DialogHelper.showDialog(EndShoppingActivity.this, "Si è verificato un errore", null);
			}

		});
		// Connection and socket timeouts in ms, in place of the client's defaults.
		NetworkCallHelper.execute(this, startPaymentCall, 5000, 60000);
	}

	public void startPaymentSuccess(String transId, String merchId, String amount)
	{
		// The amount string is read as an integer number of cents: "1250" becomes 12.50 for
		// display. A non-integer string throws NumberFormatException.
		int intAmount = Integer.parseInt(amount);
		Intent intent = new Intent(this, PaymentPinActivity.class);
		intent.putExtra(PaymentPinActivity.Extra_Total_String, FormatterHelper.formatPrice(this, intAmount / 100.0));
		intent.putExtra(PaymentPinActivity.Extra_TransId_String, transId);
		intent.putExtra(PaymentPinActivity.Extra_MerchId_String, merchId);
		// The raw server string is forwarded unchanged next to the formatted total.
		intent.putExtra(PaymentPinActivity.Extra_Amount_String, amount);
		startActivity(intent);
	}
}
