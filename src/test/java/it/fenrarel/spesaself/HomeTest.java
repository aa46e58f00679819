/*
 * Builds HomeActivity and the other screens with Robolectric and checks how preferences, intent
 * extras and customization flags shape them. It looks at the next activity started, button
 * visibility and enablement, the smile drawable and the help dialog. Preferences are set before an
 * activity is built, so its setup reads them. Static helpers, which ItemsTest also uses, change
 * customization values through reflection, click the action bar or a button by its text, and read
 * the next started activity.
 */
package it.fenrarel.spesaself;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.MSSCustomization;
import it.app3.android.apps.mss.MSSPreferences;
import it.app3.android.apps.mss.ui.HomeActivity;
import it.app3.android.apps.mss.ui.OpenShoppingActivity;
import it.app3.android.apps.mss.ui.RegistrationActivity;
import it.app3.android.apps.mss.ui.SettingsActivity;
import it.app3.android.apps.mss.ui.ShoplistActivity;
import it.app3.android.apps.mss.ui.SmartlistActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home as the shopper sees it: the user, the buttons by app id and basket, the smile, the action bar.
 */
public class HomeTest extends AppTest {

	/** Sets a customization value of the running app, as another build of it would have. */
	static void customize(String key, String value) throws Exception {
		// Reaches the private Properties field of the app's customization object, so a value set
		// here is seen by every later read through that same object.
		Field f = MSSCustomization.class.getDeclaredField("properties");
		f.setAccessible(true);
		((Properties) f.get(MSSApplication.getCustomization())).setProperty(key, value);
	}

	static String nextStarted(Activity a) {
		// getNextStartedActivity hands each started intent out once, so a second call sees the
		// following one, or null.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/** Clicks the action bar's left (0) or right (1) button. */
	static void clickActionBar(Activity a, int side) {
		// Side 0 picks the left button layout and any other value the right one; the button is
		// taken to be the layout's first child.
		ViewGroup bar = (ViewGroup) a.findViewById(side == 0 ? R.id.actionbar_button_left_layout
				: R.id.actionbar_button_right_layout);
		bar.getChildAt(0).performClick();
	}

	/** Clicks the button of the screen that shows this text (buttons with no id). */
	static void clickText(Activity a, int textId) {
		assertTrue(clickText(a.findViewById(android.R.id.content), a.getString(textId)));
	}

	/**
	 * Walks the view tree depth first and clicks the first TextView, buttons included, whose text
	 * matches exactly. The result is performClick's, which is true only when a click listener ran.
	 * So the assertion above fails both when no such view exists and when nothing listens.
	 */
	private static boolean clickText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v.performClick();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (clickText(((ViewGroup) v).getChildAt(i), text))
				return true;
		return false;
	}

	private int smile(HomeActivity home) {
		// Compares by the resource id the drawable was created from, so tests can check against
		// R.drawable ids.
		return shadowOf(((ImageView) home.findViewById(R.id.smile_imageview)).getDrawable()).getCreatedFromResId();
	}

	private HomeActivity home(Intent intent) {
		// setup() takes the activity through create, start and resume, so the returned screen has
		// already read the preferences and the intent.
		return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
	}

	@Test
	public void withoutAppIdRegistrationOpensAndUnknownUserShows() {
		// With no app id in the preferences, home starts registration at once and shows the
		// unknown-user name, a disabled start button and the oops smile.
		HomeActivity home = home(null);
		assertEquals(RegistrationActivity.class.getName(), nextStarted(home));
		assertEquals(home.getString(R.string.unknown_user_firstname) + " " + home.getString(R.string.unknown_user_lastname),
				((TextView) home.findViewById(R.id.home_user_name_textview)).getText().toString());
		assertFalse(home.findViewById(R.id.home_start_shop_button).isEnabled());
		assertEquals(R.drawable.smile_oops, smile(home));
	}

	@Test
	public void buttonsFollowAppIdBasketAndPaymentFlag() throws Exception {
		MSSPreferences prefs = MSSApplication.getPreferences();
		prefs.setAppId("A1");
		prefs.setUserFirstname("Anna");
		prefs.setUserLastname("Rossi");
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = c.get();
		assertEquals("Anna Rossi", ((TextView) home.findViewById(R.id.home_user_name_textview)).getText().toString());
		View start = home.findViewById(R.id.home_start_shop_button);
		View resume = home.findViewById(R.id.home_resume_shop_button);
		View payment = home.findViewById(it.app3.android.apps.mss.R.id.home_payment_button);
		assertTrue(start.isEnabled() && start.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, resume.getVisibility());
		start.performClick();
		assertEquals(OpenShoppingActivity.class.getName(), nextStarted(home));
		// The payment button shows but stays disabled, as nothing here sets payment as activated.
		assertTrue(!payment.isEnabled() && payment.getVisibility() == View.VISIBLE);

		// Setting a basket id alone changes nothing on screen; pausing and resuming makes home
		// read it again, swapping the start button for the resume button.
		prefs.setBasketId(7);
		c.pause().resume();
		assertEquals(View.GONE, start.getVisibility());
		assertEquals(View.VISIBLE, resume.getVisibility());

		customize("payment_enabled", "false");
		// The payment flag is checked on a newly built home, not on the one already showing.
		assertEquals(View.GONE, home(null).findViewById(it.app3.android.apps.mss.R.id.home_payment_button).getVisibility());
	}

	@Test
	public void smileFollowsClosedAndAbortedExtras() {
		MSSApplication.getPreferences().setAppId("A1");
		// With both extras set the goodbye smile wins; the aborted extra alone gives oops, and no
		// extras give hello.
		Intent closed = new Intent().putExtra(HomeActivity.Extra_ShoppingClosed_Boolean, true)
				.putExtra(HomeActivity.Extra_ShoppingAborted_Boolean, true);
		assertEquals(R.drawable.smile_goodbye, smile(home(closed)));
		assertEquals(R.drawable.smile_oops, smile(home(new Intent().putExtra(HomeActivity.Extra_ShoppingAborted_Boolean, true))));
		assertEquals(R.drawable.smile_hello, smile(home(null)));
	}

	@Test
	public void actionBarOpensSettingsAndShoplistFollowsSmartlistFlag() throws Exception {
		MSSApplication.getPreferences().setAppId("A1");
		HomeActivity home = home(null);
		clickActionBar(home, 0);
		assertEquals(SettingsActivity.class.getName(), nextStarted(home));
		home.findViewById(R.id.home_shoplist_button).performClick();
		assertEquals(SmartlistActivity.class.getName(), nextStarted(home));
		// The same home is used without a rebuild, so the smartlist flag is read when the shoplist
		// button is clicked.
		customize("smartlist_enabled", "false");
		home.findViewById(R.id.home_shoplist_button).performClick();
		assertEquals(ShoplistActivity.class.getName(), nextStarted(home));
	}

	@Test
	public void helpShowsRawHelpOnEachScreen() throws Exception {
		MSSApplication.getPreferences().setAppId("A1");
		// Each of these three screens must open the same help dialog from its right action bar
		// button.
		for (Class<? extends Activity> screen : new Class[] { HomeActivity.class, RegistrationActivity.class,
				SettingsActivity.class }) {
			Activity a = Robolectric.buildActivity(screen).setup().get();
			clickActionBar(a, 1);
			android.app.Dialog d = ShadowDialog.getLatestDialog();
			assertEquals(a.getString(R.string.help), ((TextView) d.findViewById(R.id.title)).getText().toString());
			assertEquals(a.getString(R.string.close), ((TextView) d.findViewById(R.id.positive_button)).getText().toString());
			assertTrue(shadowOf((WebView) d.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("Inizia la spesa"));
			// The positive button is the close button and must dismiss the dialog.
			d.findViewById(R.id.positive_button).performClick();
			assertFalse(d.isShowing());
		}
	}
}
