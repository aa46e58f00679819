package it.fenrarel.spesaself;

import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.api.shop.DataLogicCall;
import it.app3.android.apps.mss.api.shop.DataLogicCallListener;
import it.app3.android.apps.mss.api.shop.OpenCall;
import it.app3.android.libs.network.AbstractCall;
import it.app3.android.libs.network.CallQueue;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;

import java.util.ArrayList;
import java.util.List;

import stubs.server.ShopServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that talk to the shop server stand-in (stubs/server/ShopServer.java), started in-process on
 * 127.0.0.1 on a free port before each test and stopped after it.
 */
public abstract class ShopTest extends AppTest {

	/** The card registered in the catalogue (stubs/server/catalogue.txt): the app id the app sends as cardcode. */
	public static final String CARD = "2900000000018";

	protected ShopServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port; getPort gives the one chosen, for the shop's
		// code.
		server = new ShopServer(0, ShopServer.CATALOGUE);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The shop's QR connection code, pointing at the server; ssid null leaves the wifi check out. */
	protected String shopCode(String ssid) throws Exception {
		// With ssid null the "ssid" key is left out of the code entirely.
		return connectionCode("{\"v\":1,\"srv\":{" + (ssid != null ? "\"ssid\":\"" + ssid + "\"," : "")
				+ "\"host\":{\"pre\":\"http\",\"addr\":\"127.0.0.1\",\"port\":" + server.getPort() + ",\"v\":1}},"
				+ "\"cli\":{\"and-v\":1,\"ios-v\":1},\"store\":{\"id\":\"S1\",\"usr\":\"Super Centro\",\"grp\":\"G\"}}");
	}

	/** The registered card as the app id, and the shop's code loaded and stored as after a scan. */
	protected void enterShop() throws Exception {
		MSSApplication.getPreferences().setAppId(CARD);
		// The code is both stored, as a scan leaves it, and loaded into the network client, so
		// later calls reach this server.
		MSSApplication.getPreferences().setEncryptedConnectionCode(shopCode(null));
		MSSApplication.getNetworkClient().loadConnectionParametersFromCode(shopCode(null));
		MSSApplication.getNetworkClient().setup();
	}

	/** Enters the shop and opens a shopping on the server, as OpenShoppingActivity does. */
	protected void openShopping() throws Exception {
		enterShop();
		// Reset first, so no basket or progrId from an earlier step goes into the open request.
		MSSApplication.getServerSession().reset();
		run(new OpenCall(CARD));
	}

	/**
	 * Runs shop calls in one queue as the app does, on this thread, and delivers their callbacks; returns the names
	 * of the listener methods called, in order.
	 */
	protected List<String> run(DataLogicCall... calls) throws Exception {
		final List<String> events = new ArrayList<String>();
		// All calls share one queue, so they run in order and each request carries the basketId
		// and progrId from the reply before it.
		CallQueue queue = MSSApplication.getNetworkClient().createQueue();
		for (DataLogicCall call : calls) {
			// Each listener method records its name; the tests show error-specific methods
			// followed by "error".
			call.setListener(new DataLogicCallListener(app) {
				@Override public void onFinish(AbstractCall call) { events.add("finish"); }
				@Override public void onError(AbstractCall call) { events.add("error"); }
				@Override public void onServerError(AbstractCall call) { events.add("serverError"); }
				@Override public void onCustomerValidationError(DataLogicCall call, String msg) { events.add("validation " + msg); }
				@Override public void onItemNotFoundError(DataLogicCall call) { events.add("itemNotFound"); }
				@Override public void onAlreadyShoppedWeightingBag(DataLogicCall call) { events.add("weightingBag"); }
				@Override public void onShoppingClosedError(DataLogicCall call) { events.add("shoppingClosed"); }
				@Override public void onFreezeError(DataLogicCall call) { events.add("freezeKO"); }
				@Override public void onItemNotShoppedError(DataLogicCall call) { events.add("itemNotShopped"); }
			});
			queue.addCall(call);
		}
		// The calls run on this thread; idling the main looper then runs the callbacks posted
		// there before events is returned.
		queue.executeSync();
		shadowOf(Looper.getMainLooper()).idle();
		return events;
	}
}
