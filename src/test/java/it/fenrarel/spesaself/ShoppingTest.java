/*
 * Tests the shopping screens against the ShopServer that ShopTest starts. They open a shopping by
 * feeding the shop's QR code to the scanner, and trigger the errors after which the scanner keeps
 * reading. They check the basket page's texts and totals, the layout flags, the action bar after
 * rotation, abort, resume from saved preferences, and the connection check every 15 minutes.
 * Network replies arrive off the main thread, so the dialog and waitForStarted helpers wait
 * through waitFor until a dialog or a started activity appears. Frames is reset before each test
 * because the scanner tests feed it.
 */
package it.fenrarel.spesaself;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.R;
import it.app3.android.apps.mss.api.shop.StoreCall;
import it.app3.android.apps.mss.database.ShoplistDatabase;
import it.app3.android.apps.mss.models.ShoplistItem;
import it.app3.android.apps.mss.ui.HomeActivity;
import it.app3.android.apps.mss.ui.MultiScannerActivity;
import it.app3.android.apps.mss.ui.OpenShoppingActivity;
import it.app3.android.apps.mss.ui.ScannerActivity;
import it.app3.android.apps.mss.ui.ShoppingContainerActivity;

import com.google.zxing.BarcodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shopping's screens against the server stand-in: opening by scanning the shop's code, the basket page, resume,
 * abort and the periodic connection check.
 */
public class ShoppingTest extends ShopTest {

	@Before
	public void resetCamera() {
		Frames.reset();
	}

	@Test
	public void scanningTheShopsCodeOpensAShoppingOnTheBasketPage() throws Exception {
		MSSApplication.getPreferences().setAppId(CARD);
		// shopCode("") still puts an ssid entry in the code, an empty one, and Wi-Fi is marked
		// connected before the scan.
		wifiConnected();
		Activity scanner = Robolectric.buildActivity(OpenShoppingActivity.class).setup().get();
		Frames.feed(scanner, BarcodeFormat.QR_CODE, shopCode(""), true);

		// The open reply comes back asynchronously, so the next started activity is waited for.
		Intent started = waitForStarted(scanner);
		assertTrue(scanner.isFinishing());
		// The scanned code is saved as the connection code, along with basket id 1001 and the full
		// name from the open reply.
		assertEquals(shopCode(""), MSSApplication.getPreferences().getEncryptedConnectionCode());
		assertEquals(1001, MSSApplication.getPreferences().getBasketId());
		assertEquals("Mario Rossi", MSSApplication.getPreferences().getUsername());
		// The container built from the started intent shows page 1.
		Activity container = Robolectric.buildActivity(ShoppingContainerActivity.class, started).setup().get();
		assertEquals(1, ((ViewPager) container.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void openingErrorsShowTheirMessageAndScanningResumes() throws Exception {
		MSSApplication.getPreferences().setAppId("123");
		Activity scanner = Robolectric.buildActivity(OpenShoppingActivity.class).setup().get();
		// A QR code that is not a connection code gives the barcode error.
		Frames.feed(scanner, BarcodeFormat.QR_CODE, "Lab Server X", true);
		dismiss(app.getString(R.string.open_shopping_barcode_error));
		// Robolectric's Wi-Fi is switched on but joined to no network
		Frames.feed(scanner, BarcodeFormat.QR_CODE, shopCode("NegozioWiFi"), true);
		// With Wi-Fi on but joined to no network, a code that names an ssid gives the
		// not-connected error, with that ssid in the message.
		dismiss(String.format(app.getString(R.string.wifi_not_connected_with_ssid_error), "NegozioWiFi"));
		wifiConnected();
		Frames.feed(scanner, BarcodeFormat.QR_CODE, shopCode("NegozioWiFi"), true);
		// Once connected, the same code gives the wrong-network error.
		dismiss(String.format(app.getString(R.string.wifi_wrong_network_with_ssid_error), "NegozioWiFi"));
		// A code with no ssid leaves the Wi-Fi check out, and the server refuses card 123 with its
		// own message.
		Frames.feed(scanner, BarcodeFormat.QR_CODE, shopCode(null), true);
		dismiss("Carta fedeltà non riconosciuta");

		MSSApplication.getPreferences().setAppId(CARD);
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// A port is taken and then released, so nothing listens on it. The code uses the short
		// space-separated form, and the open fails with the generic error.
		Frames.feed(scanner, BarcodeFormat.QR_CODE, connectionCode("D S1 Super_Centro 127.0.0.1 " + closed.getLocalPort()), true);
		dismiss(app.getString(R.string.open_shopping_error));
		// After all these errors the scanner still reads codes, and a valid one opens the
		// shopping.
		Frames.feed(scanner, BarcodeFormat.QR_CODE, shopCode(null), true);
		assertEquals(ShoppingContainerActivity.class.getName(), waitForStarted(scanner).getComponent().getClassName());
	}

	@Test
	public void basketPageShowsShopCustomerItemsAndTotals() throws Exception {
		openShopping();
		// Worked numbers: 2 pieces at 2.49 make 4.98, and row 0 shows 3,98 after the 1,00
		// discount. 3 pieces at 1.29 make 3,87. Gross 8,85 minus the 1,00 discount gives the 7,85
		// total.
		run(new StoreCall("8005000310427", "DL_EAN_13", 2), new StoreCall("8001234567897", "DL_EAN_13", 3));
		Activity container = Robolectric.buildActivity(ShoppingContainerActivity.class).setup().get();

		assertEquals("Super Centro", text(container, R.id.basket_shopname_textview));
		assertEquals("Benvenuto, buona spesa!", text(container, R.id.basket_welcomemessage_textview));
		assertEquals("120", text(container, R.id.basket_initialpoints_textview));
		assertEquals(View.GONE, container.findViewById(R.id.basket_empty_layout).getVisibility());
		ListView list = (ListView) container.findViewById(R.id.basket_listview);
		// Two rows, one for each scan code, for five pieces in all.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Biscotti frollini 350 g", text(row, R.id.basket_item_description_textview));
		assertEquals("2", text(row, R.id.basket_item_amount_textview));
		assertEquals("€ 3,98", text(row, R.id.basket_item_price_textview));
		assertEquals("Sconto 0,50 € al pezzo", text(row, R.id.basket_item_promo_textview));
		assertEquals("SCONTO € -1,00", text(row, R.id.basket_item_discount_textview));
		assertEquals("4 punti", text(row, R.id.basket_item_points_textview));
		row = list.getAdapter().getView(1, null, list);
		// The second item has no promo, so its promo text is hidden.
		assertEquals(View.GONE, row.findViewById(R.id.basket_item_promo_textview).getVisibility());
		assertEquals("€ 3,87", text(row, R.id.basket_item_price_textview));
		assertEquals("5 articoli", text(container, R.id.footer_total_items_textview));
		assertEquals("€ 7,85", text(container, R.id.footer_total_price_textview));
		assertEquals("Totale lordo € 8,85", text(container, R.id.tot_gross_textview));
		assertEquals("Sconti € 1,00", text(container, R.id.tot_discount_textview));
	}

	@Test
	public void multiScannerBasketShowsEmptyViewAndAddRemoveButtons() throws Exception {
		// With the multi scanner on and nothing stored, the empty view shows, add/remove replaces
		// the footer scanner button, and remove is disabled.
		HomeTest.customize("shop_multi_scanner_enabled", "true");
		openShopping();
		Activity container = Robolectric.buildActivity(ShoppingContainerActivity.class).setup().get();

		assertEquals(View.VISIBLE, container.findViewById(R.id.basket_empty_layout).getVisibility());
		assertEquals(View.GONE, container.findViewById(R.id.basket_listview_layout).getVisibility());
		assertEquals(View.VISIBLE, container.findViewById(R.id.add_remove_button_layout).getVisibility());
		assertEquals(View.GONE, container.findViewById(R.id.footer_scanner_button).getVisibility());
		assertFalse(container.findViewById(R.id.remove_item_button).isEnabled());
		container.findViewById(R.id.add_item_button).performClick();
		assertEquals(MultiScannerActivity.class.getName(),
				shadowOf(container).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void afterRotationEachPageSetsUpTheActionBar() throws Exception {
		openShopping();
		ShoplistItem milk = new ShoplistItem();
		milk.setDescription("Latte");
		milk.setScancode("8001234567897");
		new ShoplistDatabase(app).open().saveShoplistItemInShoplist(milk);
		ActivityController<ShoppingContainerActivity> container = Robolectric.buildActivity(ShoppingContainerActivity.class)
				.setup();
		// recreate() rebuilds the activity as a rotation does. Afterwards the current page must
		// still put an image button in the action bar, and page 0 must put the edit text there.
		container.recreate();
		ViewGroup right = (ViewGroup) container.get().findViewById(R.id.actionbar_button_right_layout);
		assertTrue(right.getChildAt(0) instanceof ImageView);
		((ViewPager) container.get().findViewById(R.id.pager)).setCurrentItem(0);
		assertEquals(app.getString(R.string.edit), ((TextView) right.getChildAt(0)).getText().toString());
	}

	@Test
	public void footerScannerButtonOpensTheScanner() throws Exception {
		// With both the smartlist and the multi scanner off, the footer scanner button is shown.
		HomeTest.customize("smartlist_enabled", "false");
		HomeTest.customize("shop_multi_scanner_enabled", "false");
		openShopping();
		Activity container = Robolectric.buildActivity(ShoppingContainerActivity.class).setup().get();

		assertEquals(View.VISIBLE, container.findViewById(R.id.footer_scanner_button).getVisibility());
		container.findViewById(R.id.footer_scanner_button).performClick();
		assertEquals(ScannerActivity.class.getName(),
				shadowOf(container).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void abortAsksThenGoesHomeWithTheAbortedSmileAndNoBasket() throws Exception {
		openShopping();
		Activity container = Robolectric.buildActivity(ShoppingContainerActivity.class).setup().get();

		// Action-bar button 0 asks for confirmation, and the positive answer aborts the shopping.
		HomeTest.clickActionBar(container, 0);
		dismiss(app.getString(R.string.are_you_sure_to_cancel_current_shopping));
		Intent home = waitForStarted(container);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// The abort clears the saved basket id.
		assertEquals(0, MSSApplication.getPreferences().getBasketId());

		Activity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		ImageView smile = (ImageView) homeActivity.findViewById(R.id.smile_imageview);
		// The home screen opened with that intent shows the oops smile and hides resume.
		assertEquals(R.drawable.smile_oops, shadowOf(smile.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, homeActivity.findViewById(R.id.home_resume_shop_button).getVisibility());
	}

	@Test
	public void resumeReviewsTheStoredBasketAndOffersRetryWhenItFails() throws Exception {
		openShopping();
		run(new StoreCall("8001234567897", "DL_EAN_13"));
		// A new start of the app: only the preferences are left.
		int basketId = MSSApplication.getPreferences().getBasketId();
		int progrId = MSSApplication.getPreferences().getProgrId();
		// Both ids are read before the session and network client are reset, and written back
		// after, so they are all that carries over.
		MSSApplication.getServerSession().reset();
		MSSApplication.getNetworkClient().reset();
		MSSApplication.getPreferences().setBasketId(basketId);
		MSSApplication.getPreferences().setProgrId(progrId);

		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Resume must rebuild the session from the saved ids, bringing back the stored item.
		home.findViewById(R.id.home_resume_shop_button).performClick();
		assertEquals(ShoppingContainerActivity.class.getName(), waitForStarted(home).getComponent().getClassName());
		assertEquals("8001234567897", MSSApplication.getServerSession().getShoppedItemReadonlyList().get(0).getScanCode());

		// With the server gone, resume fails and a dialog offers retry or a new shopping.
		server.stop();
		home.findViewById(R.id.home_resume_shop_button).performClick();
		dialog(app.getString(R.string.retry_or_new_shopping));
	}

	@Test
	public void connectionCheckEveryQuarterOfAnHourGoesHomeWhenItFails() throws Exception {
		openShopping();
		Activity container = Robolectric.buildActivity(ShoppingContainerActivity.class).setup().get();

		// Advancing the main looper by 15 minutes runs the scheduled check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
		// The review answered and its callback re-armed the next check.
		assertTrue(waitFor(() -> MSSApplication.getServerSession().getProgrId() == 2 && shadowOf(Looper.getMainLooper())
				.getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis()));
		// A successful check starts no activity.
		assertNull(shadowOf(container).getNextStartedActivity());

		server.stop();
		// With the server stopped, the next check fails and the container starts the home screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
		assertEquals(HomeActivity.class.getName(), waitForStarted(container).getComponent().getClassName());
	}

	/** Waits for the dialog showing the message. */
	private static AlertDialog dialog(final String message) throws Exception {
		// The message is also the assertion's failure text. Only the latest dialog is compared, so
		// an older dialog does not match.
		assertTrue(message, waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Joins the device's Wi-Fi to a network. */
	private void wifiConnected() {
		// Marks TYPE_WIFI as CONNECTED, available and connected, with subtype 0.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
	}

	/** Waits for the dialog showing the message and presses its positive button. */
	private static void dismiss(String message) throws Exception {
		dialog(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the button's click handling before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Object parent, int id) {
		// Takes either an Activity or a View as the parent.
		View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	private static Intent waitForStarted(final Activity activity) throws Exception {
		final Intent[] started = new Intent[1];
		// The lambda keeps the intent it checks, because getNextStartedActivity removes it from
		// the shadow's queue and a second call would get nothing.
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertNotNull(started[0]);
		return started[0];
	}
}
