/*
 * Types an activation code into the registration screen and presses confirm. A non-empty code must
 * be stored as the app id and answered by a confirmation dialog whose OK finishes the screen; an
 * empty code must store nothing and show no dialog.
 */
package it.fenrarel.spesaself;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.ui.RegistrationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registration by typing the activation code.
 */
public class RegistrationTest extends AppTest {

	/**
	 * Builds a new registration screen, types the code and clicks confirm, then answers the screen
	 * for the checks.
	 */
	private RegistrationActivity typed(String code) {
		RegistrationActivity a = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		((EditText) a.findViewById(R.id.activation_code_edittext)).setText(code);
		HomeTest.clickText(a, R.string.confirm_data);
		return a;
	}

	@Test
	public void typedCodeIsStoredAndOkCloses() {
		RegistrationActivity a = typed("ATT-1234");
		// The code is stored exactly as typed, hyphen included.
		assertEquals("ATT-1234", MSSApplication.getPreferences().getAppId());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.confirm_data_ok), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the click's posted work finish the screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void emptyCodeChangesNothing() {
		RegistrationActivity a = typed("");
		assertNull(MSSApplication.getPreferences().getAppId());
		// No dialog of any kind appears for an empty code.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(a.isFinishing());
	}
}
