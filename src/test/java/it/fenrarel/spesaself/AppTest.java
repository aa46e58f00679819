package it.fenrarel.spesaself;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;

import it.app3.android.libs.security.ShadowSecurity;
import it.app3.android.libs.security.crypto.AESCrypto;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run behind the licence check, with the manifest's permissions granted.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = { ShadowSecurity.class, ShadowYuvImage.class }, instrumentedPackages = "it.app3.android.libs.security.Security")
public abstract class AppTest {

	protected Application app;

	@Before
	public void grantPermissions() throws Exception {
		app = RuntimeEnvironment.getApplication();
		grantManifestPermissions(app);
	}

	/** The device's part at install: a targetSdk 22 app holds every permission its manifest asks. */
	public static void grantManifestPermissions(Application app) throws Exception {
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
	}

	/** A connection code as the shop shows it: the text encrypted with the client's key, in Base64. */
	public static String connectionCode(String plain) throws Exception {
		// The client's own key, so the code decrypts in loadConnectionParametersFromCode.
		byte[] key = Base64.decode(new SpesaSelfNetworkClient().getLv0(), Base64.DEFAULT);
		return Base64.encodeToString(new AESCrypto(key).encrypt(plain.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	/** Runs the main Looper, a little at a time, until the condition holds or about 10 s pass. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// 200 rounds with a 50 ms sleep give about 10 s; idling first runs any posted main-thread
		// work before each check.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return true;
			// The sleep lets background threads finish work that the next idle then delivers.
			Thread.sleep(50);
		}
		return false;
	}
}
