/*
 * Drives whole mobile-payment flows against a ShopServer: shopping and closing at a lane, then
 * paying from the end-of-shopping screen, paying from Home after the network client and session
 * are rebuilt, and enabling Home's pay button through the service check. The helpers chain screens
 * together: next waits for the started intent and builds its target, and enter submits a PIN. pay
 * marks the transaction paid on the server before entering the PIN, so it needs a PIN screen whose
 * intent carries the transaction id.
 */
package it.fenrarel.spesaself;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.api.shop.StoreCall;
import it.app3.android.apps.mss.helpers.FormatterHelper;
import it.app3.android.apps.mss.ui.EndShoppingActivity;
import it.app3.android.apps.mss.ui.HomeActivity;
import it.app3.android.apps.mss.ui.SettingsActivity;
import it.app3.android.apps.mss.ui.payment.PaymentActivateServicePinActivity;
import it.app3.android.apps.mss.ui.payment.PaymentCheckServiceScannerActivity;
import it.app3.android.apps.mss.ui.payment.PaymentCompletedActivity;
import it.app3.android.apps.mss.ui.payment.PaymentPinActivity;
import it.app3.android.apps.mss.ui.payment.PaymentStartScannerActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Payment by mobile against the shop server stand-in: after shopping, from Home, and the service check.
 */
public class PaymentShopTest extends ShopTest {

	/** The close code of lane 7 (UPC-A). */
	private static final String LANE_7 = "999999900074";

	@Before
	public void resetCamera() {
		// Frames is reset before each test, since the scanner tests here feed frames through it.
		Frames.reset();
	}

	/** Shops a biscuit pack (2,49, less 0,50) and a milk (1,29) and closes at lane 7: 3,28 to pay. */
	private void closeAtLane7() throws Exception {
		openShopping();
		// Two EAN-13 items are stored, then the lane code is sent as a UPC-A store call, which
		// closes the basket at that lane.
		run(new StoreCall("8005000310427", "DL_EAN_13"), new StoreCall("8001234567897", "DL_EAN_13"),
				new StoreCall(LANE_7, "DL_UPC_A"));
		// Stores the payment service as activated in the preferences before any payment screen is
		// opened.
		MSSApplication.getPreferences().setPaymentActivated(true);
	}

	/** Waits for the activity a to start another, and builds that one. */
	private static <T extends Activity> T next(Activity a, Class<T> type) throws Exception {
		// peekNextStartedActivity leaves the intent queued; getNextStartedActivity below removes
		// it, so a later call sees the next one.
		assertTrue(waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
		Intent intent = shadowOf(a).getNextStartedActivity();
		// Fails at once if the activity started anything other than the expected screen.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The started intent is passed on, so its extras, such as the PIN screen's transaction id,
		// reach the built activity.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void enter(Activity pin, String text) {
		EditText edit = (EditText) pin.findViewById(R.id.pin_edittext);
		edit.setText(text);
		// Only an ENTER key-down is dispatched; the PIN screens submit on it.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/** Pays with the PIN, the stand-in's billing having marked the transaction paid. */
	private PaymentCompletedActivity pay(PaymentPinActivity pin) throws Exception {
		// 2,49 less 0,50 plus 1,29 gives 3,28; the value is formatted through formatPrice so it
		// matches the screen's format.
		assertEquals(FormatterHelper.formatPrice(app, 3.28), ((TextView) pin.findViewById(R.id.total_price_textview)).getText().toString());
		// The transaction id comes from this PIN screen's own intent extra, so the server marks
		// exactly the transaction this screen will confirm.
		server.markPaid(pin.getIntent().getStringExtra(PaymentPinActivity.Extra_TransId_String));
		enter(pin, "1234");
		return next(pin, PaymentCompletedActivity.class);
	}

	@Test
	public void payWithMobileAfterShopping() throws Throwable {
		closeAtLane7();
		// The session lane is set to 7, the lane the basket was closed at, before the end screen
		// is built.
		MSSApplication.getServerSession().setShopLane(7);
		EndShoppingActivity end = Robolectric.buildActivity(EndShoppingActivity.class).setup().get();
		View pay = end.findViewById(it.app3.android.apps.mss.R.id.endshop_pay_button);
		assertTrue(pay.isEnabled() && pay.getVisibility() == View.VISIBLE);
		pay.performClick();
		PaymentPinActivity pin = next(end, PaymentPinActivity.class);
		// Before the server marks the transaction paid, the first PIN entry ends in the generic
		// error dialog, and OK then finishes the PIN screen.
		assertEquals("Si è verificato un errore", PaymentTest.dialogAfter(() -> enter(pin, "1234")));
		PaymentTest.ok();
		assertTrue(pin.isFinishing());

		// A new PIN screen is built from the same intent, so it reuses the transaction id that pay
		// then marks paid.
		PaymentCompletedActivity done = pay(Robolectric.buildActivity(PaymentPinActivity.class, pin.getIntent()).setup().get());
		assertEquals("Mario Rossi", ((TextView) done.findViewById(R.id.endpay_user_name_textview)).getText().toString());
		HomeTest.clickText(done, R.string.close);
		HomeActivity home = next(done, HomeActivity.class);
		// Home is reached with CLEAR_TOP, shows the goodbye image, and the session no longer holds
		// a basket.
		assertTrue((home.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals(R.drawable.smile_goodbye, shadowOf(((ImageView) home.findViewById(R.id.smile_imageview)).getDrawable())
				.getCreatedFromResId());
		assertNull(MSSApplication.getServerSession().getBasket());
	}

	@Test
	public void payFromHomeInAFreshStart() throws Throwable {
		closeAtLane7();
		// the app starts again: a new network client and session
		ReflectionHelpers.callInstanceMethod(app, "setupNetworkClient", ReflectionHelpers.ClassParameter.from(Context.class, app));
		// The session is also reset, so the shop and lane are given again by scanning below.
		MSSApplication.getServerSession().reset();

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		View pay = home.findViewById(it.app3.android.apps.mss.R.id.home_payment_button);
		assertTrue(pay.isEnabled() && pay.getVisibility() == View.VISIBLE);
		pay.performClick();
		PaymentStartScannerActivity scanner = next(home, PaymentStartScannerActivity.class);
		// The shop QR code is scanned first, after which the help text asks for the lane code.
		Frames.feed(scanner, BarcodeFormat.QR_CODE, shopCode(null), true);
		assertEquals(scanner.getString(R.string.scanner_change_shop_lane_help),
				((TextView) scanner.findViewById(R.id.scanner_help_textview)).getText().toString());
		// this scanner's crop is not turned: it reads a lane code lying across the frame
		Frames.feed(scanner, BarcodeFormat.UPC_A, LANE_7, false);
		// pay checks the same 3,28 total, so the restarted app reaches the basket closed before.
		pay(next(scanner, PaymentPinActivity.class));
	}

	@Test
	public void payButtonFollowsTheServiceCheck() throws Throwable {
		// The controller is kept so Home can be paused and resumed later, after which the pay
		// button is read again.
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		View pay = home.get().findViewById(it.app3.android.apps.mss.R.id.home_payment_button);
		// No registration has been made in this test yet, and pay starts disabled.
		assertFalse(pay.isEnabled());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		HomeTest.clickText(settings, R.string.payment_verify_service);
		PaymentCheckServiceScannerActivity check = next(settings, PaymentCheckServiceScannerActivity.class);
		// A QR code that is not a shop code gives the scanner error, and OK dismisses it before
		// the next frame.
		assertEquals(app.getString(R.string.payment_check_scanner_error),
				PaymentTest.dialogAfter(() -> Frames.feed(check, BarcodeFormat.QR_CODE, "nessun negozio", true)));
		PaymentTest.ok();
		// A valid shop code on a device not yet registered reports the service as disabled.
		assertEquals(app.getString(R.string.payment_check_service_disabled),
				PaymentTest.dialogAfter(() -> Frames.feed(check, BarcodeFormat.QR_CODE, shopCode(null), true)));

		// The activation URL points at this server's /payment/activate, in the host:port/path
		// form, without a scheme.
		Activity activate = Robolectric.buildActivity(PaymentActivateServicePinActivity.class, new Intent(app, PaymentActivateServicePinActivity.class)
				.putExtra("Extra_Url_String", "127.0.0.1:" + server.getPort() + "/payment/activate")).setup().get();
		assertEquals(app.getString(R.string.payment_registration_completed), PaymentTest.send(activate, "1234", "1234"));
		// After registration, a new check screen reports the service as enabled.
		assertEquals(app.getString(R.string.payment_check_service_enabled), check(shopCode(null)));
		// Home is paused and resumed before the button is read, and the button then reflects the
		// latest check.
		home.pause().resume();
		assertTrue(pay.isEnabled());

		// a server that does not know this device
		server.stop();
		// A new server with only the catalogue replaces the one the device registered with.
		server = new ShopServer(0, ShopServer.CATALOGUE);
		assertEquals(app.getString(R.string.payment_check_service_disabled), check(shopCode(null)));
		home.pause().resume();
		assertFalse(pay.isEnabled());
	}

	/** Scans the code on a new service check screen; returns the message of the dialog that answers. */
	private String check(String code) throws Throwable {
		// A fresh screen is built for each call, so each scan starts on a new scanner.
		Activity check = Robolectric.buildActivity(PaymentCheckServiceScannerActivity.class).setup().get();
		return PaymentTest.dialogAfter(() -> Frames.feed(check, BarcodeFormat.QR_CODE, code, true));
	}
}
