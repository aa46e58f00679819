/*
 * Tests the settings screen. It checks the version text, and that the log and payment sections are
 * hidden by customization flags. It checks that the log toggle removes or adds the file log
 * appender and saves the recording preference. It also covers the send-log mail intent with its
 * thank-you dialog, and the buttons that open the registration and payment screens. Log keeps its
 * appenders in a list that outlives a test, so after each test dropFileAppenders takes out the
 * file appenders found by fileAppenders. A fresh SettingsActivity is built after flags or
 * preferences change, and the new screen shows the change.
 */
package it.fenrarel.spesaself;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.ui.RegistrationActivity;
import it.app3.android.apps.mss.ui.SettingsActivity;
import it.app3.android.apps.mss.ui.payment.PaymentActivateServiceScannerActivity;
import it.app3.android.apps.mss.ui.payment.PaymentCheckServiceScannerActivity;
import it.app3.android.libs.logger.AndroidFileLogAppender;
import it.app3.android.libs.logger.ILogAppender;
import it.app3.android.libs.logger.Log;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings: version, log toggle and sending, registration and payment buttons, sections by flag.
 */
public class SettingsTest extends AppTest {

	/** The file appenders Log writes to (Log's list lives as long as the test JVM's sandbox). */
	static List<AndroidFileLogAppender> fileAppenders() {
		// Keeps only the AndroidFileLogAppender entries; other appenders are skipped, and an empty
		// result means no file logging.
		List<AndroidFileLogAppender> found = new ArrayList<>();
		for (ILogAppender a : Log.getAppenders())
			if (a instanceof AndroidFileLogAppender)
				found.add((AndroidFileLogAppender) a);
		return found;
	}

	@After
	public void dropFileAppenders() {
		// Removes just the file appenders that a test or the screen added; other appenders stay in
		// the list.
		Log.getAppenders().removeAll(fileAppenders());
	}

	private SettingsActivity settings() {
		// setup() drives create, start and resume, so the views are filled in when it returns.
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	@Test
	public void versionShowsAndSectionsFollowFlags() throws Exception {
		SettingsActivity a = settings();
		assertEquals("1.0 (1)", ((TextView) a.findViewById(R.id.app_version_textview)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.log_settings_layout).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.payment_settings_layout).getVisibility());
		// The changed flags show only on the screen built on the next line, not on the one already
		// open.
		HomeTest.customize("logger_enabled", "false");
		HomeTest.customize("payment_enabled", "false");
		a = settings();
		assertEquals(View.GONE, a.findViewById(R.id.log_settings_layout).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.payment_settings_layout).getVisibility());
	}

	@Test
	public void logToggleOffRemovesFileAppenderAndOnAddsIt() {
		// With a file appender present, the toggle is expected to start checked.
		Log.getAppenders().add(new AndroidFileLogAppender("SpesaSelf.log", "/tmp"));
		SettingsActivity a = settings();
		ToggleButton toggle = (ToggleButton) a.findViewById(R.id.enable_log_togglebutton);
		assertTrue(toggle.isChecked());
		// Turning the toggle off removes every file appender and clears the recording-log
		// preference.
		toggle.performClick();
		assertTrue(fileAppenders().isEmpty());
		assertFalse(MSSApplication.getPreferences().isRecordingLog());

		// A new screen shows the toggle unchecked, so the off state was saved.
		toggle = (ToggleButton) settings().findViewById(R.id.enable_log_togglebutton);
		assertFalse(toggle.isChecked());
		toggle.performClick();
		// Turning it on adds a file appender whose path is the external storage directory; get(0)
		// works because the off step left none.
		assertEquals(Environment.getExternalStorageDirectory().getPath(), fileAppenders().get(0).getPath());
		assertTrue(MSSApplication.getPreferences().isRecordingLog());
	}

	@Test
	public void sendLogMailsTheLogFileThenThanks() {
		SettingsActivity a = settings();
		// The button is found by its label. The mail is started for a result, so the test can
		// answer it later.
		HomeTest.clickText(a, R.string.send_log);
		ShadowActivity.IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
		Intent mail = sent.intent;
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail has one recipient, and its subject is the subject string with a bracketed tag
		// in front.
		assertArrayEquals(new String[] { "assistenza@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("[SpesaSelf] " + a.getString(R.string.email_log_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(a.getString(R.string.email_log_text), mail.getStringExtra(Intent.EXTRA_TEXT));
		// The attachment is the log file in external storage, given as a file Uri.
		assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "SpesaSelf.log")),
				mail.getParcelableExtra(Intent.EXTRA_STREAM));

		// A RESULT_OK with no data, coming back from the mail app, brings up the thanks dialog.
		shadowOf(a).receiveResult(mail, Activity.RESULT_OK, null);
		assertEquals(a.getString(R.string.send_log_thanks),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void buttonsOpenRegistrationAndPaymentScreens() {
		SettingsActivity a = settings();
		// Each button is clicked by its label, and the class of the next started activity is
		// compared by name.
		HomeTest.clickText(a, R.string.registration);
		assertEquals(RegistrationActivity.class.getName(), HomeTest.nextStarted(a));
		HomeTest.clickText(a, R.string.payment_match_device);
		assertEquals(PaymentActivateServiceScannerActivity.class.getName(), HomeTest.nextStarted(a));
		HomeTest.clickText(a, R.string.payment_verify_service);
		assertEquals(PaymentCheckServiceScannerActivity.class.getName(), HomeTest.nextStarted(a));
	}
}
