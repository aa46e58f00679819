/*
 * Tests the pieces of payment by mobile against a local HttpServer that records each request's
 * path, body and decoded query. It covers activation through Settings and the scanner, PIN rules
 * and server refusals, PIN length on the payment screen, the hash helpers, XML reply parsing and
 * the XML requests. The helpers dialogAfter, ok and send are shared with PaymentShopTest. The
 * server is started on a loopback port before each test and stopped after it, and the tests read
 * the recorded fields once a call has completed.
 */
package it.fenrarel.spesaself;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.sun.net.httpserver.HttpServer;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.api.payment.ConfirmPaymentCall;
import it.app3.android.apps.mss.api.payment.StartPaymentCall;
import it.app3.android.apps.mss.helpers.PaymentHelper;
import it.app3.android.apps.mss.ui.SettingsActivity;
import it.app3.android.apps.mss.ui.payment.PaymentActivateServicePinActivity;
import it.app3.android.apps.mss.ui.payment.PaymentActivateServiceScannerActivity;
import it.app3.android.apps.mss.ui.payment.PaymentPinActivity;
import it.app3.android.libs.network.AbstractCall;
import it.app3.android.libs.network.CallQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Payment by mobile: activating the service, the PIN rules, the hashes and the XML requests.
 */
public class PaymentTest extends AppTest {

	private HttpServer server;
	/** The last request's path, body and (decoded) query. */
	private volatile String path, body, query;

	/** The activation address answers 200 under /ok, 404 under /none, 400 elsewhere. */
	@Before
	public void startServer() throws Exception {
		Frames.reset();
		// Port 0 lets the system choose a free port, which the tests read back through
		// getAddress().getPort().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			ByteArrayOutputStream in = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(in);
			// The body is read in full and kept as UTF-8 text for the JSON checks.
			body = in.toString("UTF-8");
			String raw = exchange.getRequestURI().getRawQuery();
			// The raw query is decoded once, so the xml= parameter can be compared as plain text;
			// it stays null when the request has no query.
			query = raw == null ? null : URLDecoder.decode(raw, "UTF-8");
			path = exchange.getRequestURI().getPath();
			// A length of -1 sends the headers with no body. For example, /contract/none gets 404
			// and /contract/x gets 400.
			exchange.sendResponseHeaders(path.endsWith("/ok") ? 200 : path.endsWith("/none") ? 404 : 400, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		// A delay of 0 stops the server at once.
		server.stop(0);
	}

	/** Runs the action, then waits for a new dialog, past the please-wait one, and answers its message. */
	static String dialogAfter(ThrowingRunnable action) throws Throwable {
		// The dialog already showing before the action is kept, so one left over from an earlier
		// step is not taken as the answer.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Clicks OK on the latest dialog. */
	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted, such as finishing the activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Fills the PIN and confirmation fields, presses the send button and answers the message of
	 * the resulting dialog.
	 */
	static String send(Activity a, String pin, String pin2) throws Throwable {
		((EditText) a.findViewById(R.id.pin_edittext)).setText(pin);
		((EditText) a.findViewById(R.id.pin_confirm_edittext)).setText(pin2);
		return dialogAfter(() -> HomeTest.clickText(a, R.string.payment_send_data));
	}

	@Test
	public void activationPostsContractToScannedAddress() throws Throwable {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		HomeTest.clickText(settings, R.string.payment_match_device);
		// Settings starts the scanner for a result, and that intent is used both to build the
		// scanner and to route its result back.
		ShadowActivity.IntentForResult scan = shadowOf(settings).getNextStartedActivityForResult();
		Activity scanner = Robolectric.buildActivity(PaymentActivateServiceScannerActivity.class, scan.intent).setup().get();
		// The QR content is host:port/path with no scheme; the /ok suffix makes the server answer
		// 200.
		Frames.feed(scanner, BarcodeFormat.QR_CODE, "127.0.0.1:" + server.getAddress().getPort() + "/contract/ok", true);
		// Passing the scanner's result back makes Settings start the PIN screen, which is taken
		// below as the next started activity.
		shadowOf(settings).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
		Activity pin = Robolectric.buildActivity(PaymentActivateServicePinActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();

		assertEquals(pin.getString(R.string.payment_registration_completed), send(pin, "12345", "12345"));
		assertEquals("/contract/ok", path);
		// The POST body is JSON: contract_id and device_id must match the helpers, and device is
		// the manufacturer and model separated by a space.
		JSONObject json = new JSONObject(body);
		assertEquals(PaymentHelper.createContractId(app, "12345"), json.getString("contract_id"));
		assertEquals(PaymentHelper.createDeviceId(app), json.getString("device_id"));
		assertEquals(Build.MANUFACTURER + " " + Build.MODEL, json.getString("device"));
		ok();
		assertTrue(pin.isFinishing());
	}

	@Test
	public void activationPinRulesAndServerRefusals() throws Throwable {
		String base = "127.0.0.1:" + server.getAddress().getPort() + "/contract/";
		Activity pin = Robolectric.buildActivity(PaymentActivateServicePinActivity.class, new Intent(app,
				PaymentActivateServicePinActivity.class).putExtra("Extra_Url_String", base + "none")).setup().get();
		// PINs that do not match are refused with the not-match message.
		assertEquals(pin.getString(R.string.payment_pin_not_match), send(pin, "1234", "1235"));
		// A three-digit PIN is refused as not valid.
		assertEquals(pin.getString(R.string.payment_pin_not_valid), send(pin, "123", "123"));
		// path is cleared so the check below can only pass if this send reached the server.
		path = null;
		assertEquals(pin.getString(R.string.payment_registration_error_404), send(pin, "1234", "1234"));
		assertEquals("/contract/none", path);

		pin = Robolectric.buildActivity(PaymentActivateServicePinActivity.class, new Intent(app,
				PaymentActivateServicePinActivity.class).putExtra("Extra_Url_String", base + "x")).setup().get();
		// A path ending in neither /ok nor /none gets 400, which is shown as the 400 registration
		// error.
		assertEquals(pin.getString(R.string.payment_registration_error_400), send(pin, "1234", "1234"));
	}

	@Test
	public void pinOfAnotherLengthIsRefusedUnsent() throws Throwable {
		PaymentPinActivity a = Robolectric.buildActivity(PaymentPinActivity.class, new Intent(app, PaymentPinActivity.class)
				.putExtra(PaymentPinActivity.Extra_Total_String, "12,50")).setup().get();
		EditText pin = (EditText) a.findViewById(R.id.pin_edittext);
		pin.setText("123");
		// A three-digit PIN gives the invalid-PIN dialog on the payment screen.
		assertEquals(a.getString(R.string.invalid_pin),
				dialogAfter(() -> pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))));
		// JUnit makes a new instance for each test, so path stays null unless this screen sent a
		// request.
		assertEquals(null, path);
	}

	private static String sha1(String text) throws Exception {
		// Encodes the 20-byte SHA-1 digest in Base64 without padding, which makes 27 characters,
		// the length checked in hashes.
		return Base64.getEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-1").digest(text.getBytes()));
	}

	@Test
	public void hashes() throws Exception {
		// calcHash answers 40 upper-case hex digits; the second input checks a non-ASCII
		// character.
		assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", PaymentHelper.calcHash("abc"));
		assertEquals("BBABB14B749893686A6FB7DC0C7FFF807C5A263F", PaymentHelper.calcHash("città"));
		// The device string is the manufacturer, model and ANDROID_ID joined by '|'.
		String device = Build.MANUFACTURER + "|" + Build.MODEL + "|"
				+ Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		assertEquals(sha1(device), PaymentHelper.createDeviceId(app));
		// The contract id hashes the prefix AU, the device string and the PIN, so a different PIN
		// gives a different id.
		assertEquals(sha1("AU" + device + "1234"), PaymentHelper.createContractId(app, "1234"));
		assertEquals(27, PaymentHelper.createContractId(app, "1234").length());
		assertNotEquals(PaymentHelper.createContractId(app, "1234"), PaymentHelper.createContractId(app, "1235"));
	}

	@Test
	public void repliesWithAnEmptyElementAreRead() {
		MSSApplication.getServerSession().setShopLane(1);
		StartPaymentCall start = new StartPaymentCall();
		// An empty merchid element is read as an empty string.
		assertTrue(start.consumeResponseData(
				"<response><transid>T9</transid><merchid/><result>0</result><amount>129</amount></response>"));
		assertEquals("", start.getMerchId());
		assertEquals("129", start.getAmount());
		// An empty result element makes consumeResponseData answer false.
		assertFalse(new ConfirmPaymentCall("T9", "", "C7", "129").consumeResponseData("<response><result/></response>"));
	}

	/** Sends the call to the test's server and answers the values of its xml request, in order. */
	private String sent(AbstractCall call) {
		// executeSync runs the queued call before returning, so path and query hold this call's
		// request afterwards.
		CallQueue queue = MSSApplication.getNetworkClient().createQueue();
		queue.addCall(call);
		queue.executeSync();
		assertTrue(query.startsWith("xml=<request>") && query.endsWith("</request>"));
		// 13 is the length of xml=<request> and 10 is the length of </request>, so only the inner
		// elements remain.
		return query.substring(13, query.length() - 10);
	}

	@Test
	public void xmlRequestsCarryTheirParametersAndMac() throws Exception {
		// The network client is pointed at the local server, and lane 12 becomes the termid.
		MSSApplication.getNetworkClient().setHost("127.0.0.1");
		MSSApplication.getNetworkClient().setPort(server.getAddress().getPort());
		MSSApplication.getServerSession().setShopLane(12);

		String start = sent(new StartPaymentCall());
		assertEquals("/payment/startPayment", path);
		// The datetime is captured so the expected MAC can be recomputed from it.
		Matcher m = Pattern.compile("<datetime>(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d)</datetime>(.*)").matcher(start);
		assertTrue(start, m.matches());
		String date = m.group(1);
		// The MAC input is the datetime, the empty merchid, termid 12 and amount 0, giving date +
		// "120".
		assertEquals("<merchid></merchid><termid>12</termid><amount>0</amount><mac>"
				+ PaymentHelper.calcHash(date + "120") + "</mac>", m.group(2));

		// C/7+ holds characters that URL encoding changes, so the decoded query shows they arrive
		// as given.
		String confirm = sent(new ConfirmPaymentCall("T9", "M3", "C/7+", "1250"));
		assertEquals("/payment/confirmPayment", path);
		m = Pattern.compile("<datetime>(.{19})</datetime>(.*)").matcher(confirm);
		assertTrue(confirm, m.matches());
		date = m.group(1);
		// Here the MAC input is the date followed by T9, M3, 12, C/7+, result 0 and amount 1250.
		assertEquals("<transid>T9</transid><merchid>M3</merchid><termid>12</termid><customerid>C/7+</customerid>"
				+ "<result>0</result><amount>1250</amount><mac>" + PaymentHelper.calcHash(date + "T9M312C/7+01250")
				+ "</mac>", m.group(2));
	}
}
