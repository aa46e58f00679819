/*
 * Launches whichever activity the package manager lists as the app's launcher, then prints the app
 * class, the activity class and every visible text. If a dialog is showing, it prints the message,
 * presses the positive button and idles the looper. Last it reports whether the activity is
 * finishing.
 */
package it.fenrarel.spesaself;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a launcher would, under Robolectric, and prints what the screen shows. Run by
 * the README's start command; the test run leaves it out.
 */
@RunWith(AppTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// Permissions are granted before the activity is built, so it sees them as granted while
		// it is created.
		AppTest.grantManifestPermissions(RuntimeEnvironment.getApplication());
		// getLaunchIntentForPackage returns null when no launcher activity is declared, and this
		// chain would then throw.
		Activity activity = Robolectric.buildActivity(
				Class.forName(RuntimeEnvironment.getApplication().getPackageManager()
						.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
						.getComponent().getClassName()).asSubclass(Activity.class)).setup().get();
		System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
		System.out.println("Activity: " + activity.getClass().getName());
		print(activity.getWindow().getDecorView());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog may already be dismissed, so one is acted on only while it is showing.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getMessage());
			System.out.println("Pressing " + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling runs what the click posted before finishing is read.
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Activity finishing: " + activity.isFinishing());
	}

	private static void print(View view) {
		// Checking visibility first skips a hidden view together with its whole subtree. The walk
		// is depth-first in child order, and empty texts are not printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("Text: " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
