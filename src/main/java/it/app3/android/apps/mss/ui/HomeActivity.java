/*
 * Home screen that shows the stored user and chooses which of the start, resume and registration
 * buttons to show. It decides this from the stored app id and basket id. onCreate opens
 * registration when no app id is stored, and onResume refreshes the whole screen each time it
 * returns to the front. Resuming a shopping first restores the stored progr id and connection
 * code, then checks the network, then sends a ReviewCall. If that succeeds, the shopping container
 * opens; if it fails, the user can retry or start a new shopping, and a new shopping resets the
 * session. The smile image reflects the extras of the launching intent.
 */
package it.app3.android.apps.mss.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.MSSPreferences;
import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.api.shop.DataLogicCallListener;
import it.app3.android.apps.mss.api.shop.ReviewCall;
import it.app3.android.apps.mss.helpers.DialogHelper;
import it.app3.android.apps.mss.helpers.NetworkCallHelper;
import it.app3.android.apps.mss.helpers.ViewHelper;
import it.app3.android.apps.mss.ui.payment.PaymentStartScannerActivity;
import it.app3.android.apps.mss.ui.widgets.ActionBar;
import it.app3.android.libs.helpers.ResourcesHelper;
import it.app3.android.libs.network.AbstractCall;
import it.app3.android.libs.security.Security;

public class HomeActivity extends Activity
{
	public static final String Extra_ShoppingClosed_Boolean = "Extra_ShoppingClosed_Boolean";
	public static final String Extra_ShoppingAborted_Boolean = "Extra_ShoppingAborted_Boolean";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!Security.permissionDenied(this))
		{
			setContentView(R.layout.home_activity);

			ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
			actionBar.createLeftButton(R.drawable.ic_settings, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					openSettings();
				}
			});
			actionBar.createRightButton(R.drawable.ic_information, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					openHelp();
				}
			});

			if (MSSApplication.getCustomization().isPaymentEnabled()) ViewHelper.setVisibilityOnView(this,
					R.id.home_payment_button, View.VISIBLE);

			String appId = MSSApplication.getPreferences().getAppId();
			// A null or empty app id means the device is not registered.
			if (appId == null || appId.length() == 0)
			{
				openRegistration();
			}
		}
	}

	@Override
	protected void onResume()
	{
		// refresh home data
		super.onResume();
		MSSPreferences prefs = MSSApplication.getPreferences();
		// The length checks below assume a non-null username, and an empty one selects the
		// unknown-user strings.
		String user = prefs.getUsername();

		ViewHelper.setTextOnTextView(
				this,
				R.id.home_user_name_textview,
				user.length() > 0 ? user : getString(R.string.unknown_user_firstname) + " "
						+ getString(R.string.unknown_user_lastname));
		ViewHelper.setTextOnTextView(this, R.id.home_user_firstname_textview,
				user.length() > 0 ? prefs.getUserFirstname() : getString(R.string.unknown_user_firstname));
		ViewHelper.setTextOnTextView(this, R.id.home_user_lastname_textview,
				user.length() > 0 ? prefs.getUserLastname() : getString(R.string.unknown_user_lastname));

		boolean validAppId = prefs.getAppId() != null && prefs.getAppId().length() > 0;
		// Only some layouts have a registration button. When it exists, start and registration
		// swap visibility; otherwise the start button stays visible but is disabled without an app
		// id.
		if (findViewById(R.id.home_registration_button) != null)
		{
			ViewHelper.setVisibilityOnView(this, R.id.home_start_shop_button, validAppId ? View.VISIBLE : View.GONE);
			ViewHelper.setVisibilityOnView(this, R.id.home_registration_button, validAppId ? View.GONE : View.VISIBLE);
		}
		else
		{
			ViewHelper.setEnabledOnView(this, R.id.home_start_shop_button, validAppId);
		}

		// A stored basket id of 0 means there is no interrupted shopping to resume.
		boolean validBasketId = prefs.getBasketId() != 0;
		// This runs after the app id check and overrides the start button visibility: a stored
		// basket id hides it and shows resume instead, even without a valid app id. Without one it
		// shows, unless the registration button stands in its place.
		ViewHelper.setVisibilityOnView(this, R.id.home_start_shop_button, validBasketId
				|| !validAppId && findViewById(R.id.home_registration_button) != null ? View.GONE : View.VISIBLE);
		ViewHelper.setVisibilityOnView(this, R.id.home_resume_shop_button, validBasketId ? View.VISIBLE : View.GONE);

		if (MSSApplication.getCustomization().isPaymentEnabled())
		{
			ViewHelper.setEnabledOnView(this, R.id.home_payment_button, prefs.isPaymentActivated());
		}

		if (MSSApplication.getCustomization().isShopShowingSmileOnStart())
		{
			// The cast and the calls below assume the layout has this view whenever the smile
			// customization is on.
			ImageView smileImageView = (ImageView) findViewById(R.id.smile_imageview);
			if (!validAppId)
			{
				smileImageView.setImageResource(R.drawable.smile_oops);
			}
			else
			{
				Bundle extras = getIntent().getExtras();
				if (extras != null)
				{
					// Only the presence of a key counts, not its boolean value, and the closed key
					// is checked first, so it wins if both are present.
					if (extras.containsKey(Extra_ShoppingClosed_Boolean)) smileImageView
							.setImageResource(R.drawable.smile_goodbye);
					else if (extras.containsKey(Extra_ShoppingAborted_Boolean)) smileImageView
							.setImageResource(R.drawable.smile_oops);
					else smileImageView.setImageResource(R.drawable.smile_hello);
				}
				else
				{
					smileImageView.setImageResource(R.drawable.smile_hello);
				}
			}
		}
	}

	private void openSettings()
	{
		startActivity(new Intent(this, SettingsActivity.class));
	}

	private void openRegistration()
	{
		startActivity(new Intent(this, MSSApplication.getCustomization().getRegistrationActivityClass()));
	}

	private void openHelp()
	{
		// If the raw help resource cannot be read, clicking the button shows nothing.
		String content = ResourcesHelper.readTextRawResource(this.getResources(), R.raw.help);
		if (content != null)
		{
			DialogHelper.showHTMLDialog(this, getString(R.string.help), content, getString(R.string.close), null, null);
		}
	}

	public void onStartShoppingButtonClick(View v)
	{
		startActivity(new Intent(this, OpenShoppingActivity.class));
	}

	public void onResumeShoppingButtonClick(View v)
	{
		// The progr id and connection parameters stored with the interrupted shopping are restored
		// before the network check and the review call, which run with them.
		MSSApplication.getServerSession().setProgrId(MSSApplication.getPreferences().getProgrId());
		MSSApplication.getNetworkClient().loadConnectionParametersFromCode(
				MSSApplication.getPreferences().getEncryptedConnectionCode());

		// A non-null message means the network is not usable, and the review is not attempted.
		String errorMessage = MSSApplication.getNetworkClient().errorMessageForNetworkCheck(this);
		if (errorMessage != null)
		{
			DialogHelper.showDialog(this, errorMessage, null);
		}
		else
		{
			reviewCurrentBasket();
		}
	}

	public void onPaymentButtonClick(View v)
	{
		startActivity(new Intent(this, PaymentStartScannerActivity.class));
	}

	public void onShoplistButtonClick(View v)
	{
		if (MSSApplication.getCustomization().isSmartlistEnabled())
		{
			startActivity(new Intent(this, SmartlistActivity.class));
		}
		else
		{
			startActivity(new Intent(this, ShoplistActivity.class));
		}
	}

	public void onRegistrationButtonClick(View v)
	{
		openRegistration();
	}

	private void reviewCurrentBasket()
	{
		ReviewCall call = new ReviewCall();
		DataLogicCallListener listener = new DataLogicCallListener(this)
		{
			@Override
			public void onFinish(AbstractCall call)
			{
				super.onFinish(call);
				startActivity(new Intent(HomeActivity.this, ShoppingContainerActivity.class));
			}

			@Override
			public void onError(AbstractCall call)
			{
				super.onError(call);
				showRetryOrNewShoppingDialog();
			}
		};
		call.setListener(listener);
		// This onError covers a failure while setting up the client, and the call listener covers
		// a failed call, so both lead to the same retry dialog.
		NetworkCallHelper.setupClientAndExecute(this, call, new NetworkCallHelper.SetupClientListener()
		{

			@Override
			public void onError()
			{
				showRetryOrNewShoppingDialog();
			}
		});
	}

	private void showRetryOrNewShoppingDialog()
	{
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Retry runs the review again and may bring this dialog back. Any other button
				// discards the stored shopping state and opens a new shopping.
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					reviewCurrentBasket();
				}
				else
				{
					MSSApplication.getServerSession().reset();
					startActivity(new Intent(HomeActivity.this, OpenShoppingActivity.class));
				}
			}
		};
		DialogHelper.showDialog(this, getString(R.string.retry_or_new_shopping), getString(R.string.retry),
				getString(R.string.new_shopping), listener);
	}
}
