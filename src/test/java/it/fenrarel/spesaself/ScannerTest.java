package it.fenrarel.spesaself;

import android.app.Activity;

import com.google.zxing.BarcodeFormat;

import it.app3.android.apps.mss.ui.RegistrationScannerActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Camera scanning: codes drawn into camera frames reach the scanners.
 */
public class ScannerTest extends AppTest {

	@Before
	public void resetCamera() {
		Frames.reset();
	}

	@Test
	public void registrationScannerReturnsCode() throws Exception {
		RegistrationScannerActivity scanner = Robolectric.buildActivity(RegistrationScannerActivity.class).setup().get();
		Frames.feed(scanner, BarcodeFormat.CODE_128, "SPH0042", false);
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		assertEquals("SPH0042", shadowOf(scanner).getResultIntent().getStringExtra("ScannerResult"));
	}
}
