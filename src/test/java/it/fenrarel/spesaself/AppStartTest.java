/*
 * Restarts the application inside the test and checks what its onCreate sets up. With external
 * storage mounted, a log file at the storage root gets the creation line. A crash handed to ACRA
 * posts no notification until the next start, which shows one that opens the crash dialog. Each
 * restart first clears two static ACRA fields, and file appenders are dropped after every test.
 */
package it.fenrarel.spesaself;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import it.app3.android.libs.logger.Log;

import org.acra.ACRA;
import org.acra.CrashReportDialog;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app's start sets up: the file log and the crash reports.
 */
public class AppStartTest extends AppTest {

	/** Starts the app again, as the next start of its process would; ACRA forgets the start it saw. */
	private void restart() throws Exception {
		// Both fields are static, so null is passed as the receiver as well as the new value.
		for (String name : new String[] { "mApplication", "errorReporterSingleton" }) {
			Field f = ACRA.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		app.onCreate();
	}

	@After
	public void dropFileAppenders() {
		// Takes the file appenders that SettingsTest.fileAppenders() reports out of the logger's
		// shared list, so those added by a restart do not stay there for later tests.
		Log.getAppenders().removeAll(SettingsTest.fileAppenders());
	}

	@Test
	public void startWithLoggerAndRecordingWritesTheTargetLog() throws Exception {
		// Storage has to be mounted before the restart, because the log file is read from the
		// external storage directory afterwards.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		restart();
		String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
				"SpesaSelf.log").toPath()), "UTF-8");
		// The whole log is the assertion message, so a failure shows what was written instead.
		assertTrue(log, log.contains("I/SpesaSelfApplication: SpesaSelf application created"));
	}

	@Test
	public void crashReportComesBackAsNotificationOnNextStart() throws Exception {
		restart();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ACRA.getErrorReporter().handleException(new IllegalStateException("prova"));
		// Handling the exception posts nothing yet; a notification is only expected after the next
		// restart.
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		restart();
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		// The second start shows exactly one notification, built from the three crash_notif
		// strings, and its content intent targets CrashReportDialog.
		assertEquals(1, shown.size());
		Notification n = shown.get(0);
		assertEquals(app.getString(R.string.crash_notif_ticker_text), n.tickerText.toString());
		assertEquals(app.getString(R.string.crash_notif_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getString(R.string.crash_notif_text), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(CrashReportDialog.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
