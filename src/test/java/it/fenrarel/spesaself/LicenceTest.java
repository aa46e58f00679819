/*
 * Starts the splash launcher under the app's test runner and checks its handling of a failed
 * licence check: the dialog shows the security-initialization message, and pressing its OK button
 * finishes the activity.
 */
package it.fenrarel.spesaself;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import it.app3.android.apps.mss.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The licence check as the app runs it: no entitlement here is valid, so the launcher refuses.
 */
@RunWith(AppTestRunner.class)
public class LicenceTest {

	@Test
	public void splashRefusesWithoutEntitlementAndOkFinishes() throws Exception {
		AppTest.grantManifestPermissions(RuntimeEnvironment.getApplication());
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The expected text is read through the activity's own getString, so the check follows
		// whatever the resource holds.
		assertEquals(controller.get().getString(R.string.error_security_initialization),
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted before the finishing state is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());
	}
}
