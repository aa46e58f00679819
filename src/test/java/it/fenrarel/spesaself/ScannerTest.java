/*
 * Tests the camera barcode path from frame to result. Frames draws a code into camera frames, and
 * either a scanner activity or a BarcodeScanner from BarcodeScannerFactory decodes it. The result
 * lands in the preferences, in an activity result, or in a listener's list. Frames is reset before
 * each test. The same format check runs twice: once with the default decoding library, and once
 * after the barcode_library setting is switched to ZBar. The busy-camera test swaps Camera.open
 * for a shadow that throws, and checks that none of the nine listed scanner screens finishes
 * because of it.
 */
package it.fenrarel.spesaself;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.MSSPreferences;
import it.app3.android.apps.mss.barcode.Barcode;
import it.app3.android.apps.mss.barcode.scanner.BarcodeScanner;
import it.app3.android.apps.mss.barcode.scanner.BarcodeScannerFactory;
import it.app3.android.apps.mss.barcode.scanner.BarcodeScannerListener;
import it.app3.android.apps.mss.ui.ChangeShoppingLaneActivity;
import it.app3.android.apps.mss.ui.MultiScannerActivity;
import it.app3.android.apps.mss.ui.OpenShoppingActivity;
import it.app3.android.apps.mss.ui.RegistrationActivity;
import it.app3.android.apps.mss.ui.RegistrationScannerActivity;
import it.app3.android.apps.mss.ui.ScannerActivity;
import it.app3.android.apps.mss.ui.SmartlistDetailScannerActivity;
import it.app3.android.apps.mss.ui.payment.PaymentActivateServiceScannerActivity;
import it.app3.android.apps.mss.ui.payment.PaymentCheckServiceScannerActivity;
import it.app3.android.apps.mss.ui.payment.PaymentStartScannerActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Camera scanning: codes drawn into camera frames, decoded by either library.
 */
public class ScannerTest extends AppTest {

	@Before
	public void resetCamera() {
		Frames.reset();
	}

	@Test
	public void scannedCodeBecomesAppIdAndClearsUser() throws Exception {
		// Seeds an old app id, a user name and a progrId of 7, so the checks at the end can show
		// that a scan replaces the id and clears the user and the counter.
		MSSPreferences preferences = MSSApplication.getPreferences();
		preferences.setAppId("VECCHIO");
		preferences.setUserFirstname("Anna");
		preferences.setUserLastname("Verdi");
		MSSApplication.getServerSession().setProgrId(7);
		// The scanner is not really started: its launch intent is taken from the shadow after the
		// button click, and the scanner activity is built from it by hand.
		ActivityController<RegistrationActivity> registration = Robolectric.buildActivity(RegistrationActivity.class).setup();
		registration.get().findViewById(R.id.barcode_button).performClick();
		Intent scan = shadowOf(registration.get()).peekNextStartedActivityForResult().intent;
		// Registration is paused while the scanner is in front and resumed after the result is
		// delivered, as when a real scanner covers it.
		registration.pause();

		RegistrationScannerActivity scanner = Robolectric.buildActivity(RegistrationScannerActivity.class, scan).setup().get();
		Frames.feed(scanner, BarcodeFormat.CODE_128, "SPH0042", false);
		// A decode finishes the scanner. Its result code and intent are then handed back to
		// registration by hand, because Robolectric does not route results between two activities
		// it builds.
		assertTrue(scanner.isFinishing());
		shadowOf(registration.get()).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		registration.resume();

		// The scanned code fills the activation field and becomes the app id, the username comes
		// back empty, and progrId drops from 7 to 0.
		assertEquals("SPH0042", ((EditText) registration.get().findViewById(R.id.activation_code_edittext)).getText().toString());
		assertEquals("SPH0042", preferences.getAppId());
		assertEquals("", preferences.getUsername());
		assertEquals(0, preferences.getProgrId());
	}

	@Test
	public void zxingDecodesEnabledFormatsOnly() throws Exception {
		assertDecodesEnabledFormatsOnly();
	}

	@Test
	public void zbarDecodesEnabledFormatsOnly() throws Exception {
		// Switches decoding to ZBar through the app's customization before the same checks run.
		HomeTest.customize("barcode_library", "ZBar");
		assertDecodesEnabledFormatsOnly();
	}

	/** An item's code seen by a portrait scanner and a shop's QR code are found; no code, or EAN-13 where only QR is enabled, is not. */
	private void assertDecodesEnabledFormatsOnly() throws Exception {
		// Both scanners add to this one list, so its order follows the feed order: the EAN-13 from
		// items first, then the QR from open.
		List<Barcode> found = new ArrayList<Barcode>();
		// started attaches the collecting listener and begins the scan for each scanner; the
		// open-shopping scanner has only QR enabled.
		BarcodeScanner items = started(BarcodeScannerFactory.ScannerForShoppingItems(), found);
		BarcodeScanner open = started(BarcodeScannerFactory.ScannerForOpenShopping(), found);
		// A quick pause and resume, while the decoding thread sleeps.
		items.stopScan();
		items.startScan();
		Frames.feed(items, Frames.frame(BarcodeFormat.EAN_13, "8001234567897", true));
		Frames.feed(open, Frames.frame(BarcodeFormat.QR_CODE, "negozio 42", false));
		// A frame with no code in it must add nothing.
		Frames.feed(items, Frames.frame(null, null, false));
		// An EAN-13 shown to the QR-only open-shopping scanner must also add nothing.
		Frames.feed(open, Frames.frame(BarcodeFormat.EAN_13, "8001234567897", false));
		items.stopScan();
		open.stopScan();

		// Exactly two hits: a third entry would mean that the blank frame or the disabled format
		// was reported.
		assertEquals(2, found.size());
		assertEquals(Barcode.Format.EAN_13, found.get(0).getFormat());
		assertEquals("8001234567897", found.get(0).getData());
		assertEquals(Barcode.Format.QR_CODE, found.get(1).getFormat());
		assertEquals("negozio 42", found.get(1).getData());
	}

	/** A camera that another app holds: opening it fails, as Android's does. */
	@Implements(Camera.class)
	public static class ShadowBusyCamera {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = ShadowBusyCamera.class)
	public void scannersStayOpenWhenTheCameraIsBusy() {
		for (Class<? extends Activity> type : Arrays.asList(OpenShoppingActivity.class, ScannerActivity.class,
				MultiScannerActivity.class, ChangeShoppingLaneActivity.class, SmartlistDetailScannerActivity.class,
				PaymentStartScannerActivity.class, PaymentActivateServiceScannerActivity.class,
				PaymentCheckServiceScannerActivity.class, RegistrationScannerActivity.class)) {
			Activity scanner = Robolectric.buildActivity(type).setup().get();
			// After the surface is created, each screen is checked not to be finishing; the class
			// name in the assertion message tells which screen failed.
			Frames.createSurface(scanner);
			assertFalse(type.getName(), scanner.isFinishing());
		}
	}

	/**
	 * The listener appends each decoded Barcode to the shared list and ignores the image. The same
	 * scanner is returned already started, so it can be used inline.
	 */
	private static BarcodeScanner started(BarcodeScanner scanner, final List<Barcode> found) {
		scanner.setListener(new BarcodeScannerListener() {
			@Override
			public void onBarcodeFound(Barcode barcode, Bitmap image) {
				found.add(barcode);
			}
		});
		scanner.startScan();
		return scanner;
	}
}
