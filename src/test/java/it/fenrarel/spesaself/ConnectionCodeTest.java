/*
 * Feeds codes made by AppTest.connectionCode to the network client's
 * loadConnectionParametersFromCode. connectionCode encrypts text with the client's key and then
 * Base64-encodes it. A JSON code and a space-separated string code both load and return true.
 * Codes that are not encrypted Base64, that lack fields or that hold a non-numeric port return
 * false and leave the same parameters object in place.
 */
package it.fenrarel.spesaself;

import it.app3.android.apps.mss.ConnectionParameters;
import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.MSSNetworkClient;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The connection code rule the network client rests on: what decodes loads, what doesn't keeps the
 * old parameters.
 */
public class ConnectionCodeTest extends AppTest {

	@Test
	public void jsonCodeLoadsDirectParameters() throws Exception {
		MSSNetworkClient client = MSSApplication.getNetworkClient();
		// The store's "usr" field is what later reads back as the store name, and host.addr and
		// host.port give the server address and port.
		assertTrue(client.loadConnectionParametersFromCode(connectionCode("{\"v\":1,\"srv\":{\"ssid\":\"\","
				+ "\"host\":{\"pre\":\"http\",\"addr\":\"127.0.0.1\",\"port\":8080,\"v\":1}},"
				+ "\"cli\":{\"and-v\":1,\"ios-v\":1},\"store\":{\"id\":\"S1\",\"usr\":\"Negozio\",\"grp\":\"G\"}}")));
		ConnectionParameters p = client.getConnectionParameters();
		assertEquals(ConnectionParameters.ConnectionType.Direct, p.getConnectionType());
		assertEquals("127.0.0.1", p.getServerAddress());
		assertEquals(8080, p.getServerPort());
		assertEquals("S1", p.getStoreId());
		assertEquals("Negozio", p.getStoreName());
	}

	@Test
	public void stringCodeLoadsAndBadCodesKeepParameters() throws Exception {
		MSSNetworkClient client = MSSApplication.getNetworkClient();
		assertTrue(client.loadConnectionParametersFromCode(connectionCode("D 42 Super_Centro 127.0.0.1 9090")));
		ConnectionParameters loaded = client.getConnectionParameters();
		// The underscore in Super_Centro comes back as a space in the store name.
		assertEquals("Super Centro", loaded.getStoreName());
		assertEquals(9090, loaded.getServerPort());

		assertFalse(client.loadConnectionParametersFromCode("not a code"));
		// The JSON parses but has an empty "srv" and no "store", so the load is refused.
		assertFalse(client.loadConnectionParametersFromCode(connectionCode("{\"v\":1,\"srv\":{}}")));
		assertFalse(client.loadConnectionParametersFromCode(connectionCode("D 42 Super_Centro 127.0.0.1 porta")));
		// assertSame rather than assertEquals: each refused code must leave the very object from
		// the last good load, not a rebuilt copy.
		assertSame(loaded, client.getConnectionParameters());
	}
}
