package it.fenrarel.spesaself;

import it.app3.android.apps.mss.ConnectionParameters;
import it.app3.android.apps.mss.MSSApplication;
import it.app3.android.apps.mss.MSSNetworkClient;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A code with an ssh part selects the tunnel; its private key stays undecoded here, so setup()
 * answers false before any connection to the gateway is tried.
 */
public class SshTunnelTest extends AppTest {

	@Test
	public void sshCodeSetupAnswersFalseWithoutConnecting() throws Exception {
		// Port 0 lets the system pick a free loopback port, which the ssh part of the code then
		// names.
		ServerSocket gateway = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		try {
			// This bounds the accept() below to 300 ms, so the test cannot hang when nothing
			// connects.
			gateway.setSoTimeout(300);
			MSSNetworkClient client = MSSApplication.getNetworkClient();
			assertTrue(client.loadConnectionParametersFromCode(connectionCode("{\"v\":1,\"srv\":{\"host\":{\"pre\":"
					+ "\"http\",\"addr\":\"127.0.0.1\",\"port\":8080,\"v\":1},\"ssh\":{\"addr\":\"127.0.0.1\",\"port\":"
					+ gateway.getLocalPort() + ",\"user\":\"u\",\"pass\":\"p\"}},\"cli\":{\"and-v\":1,\"ios-v\":1},"
					+ "\"store\":{\"id\":\"S1\",\"usr\":\"Negozio\",\"grp\":\"G\"}}")));
			assertEquals(ConnectionParameters.ConnectionType.SSHTunnel, client.getConnectionParameters().getConnectionType());
			assertFalse(client.setup());
			try {
				// A connection accepted here means setup() reached the gateway.
				gateway.accept().close();
				fail("setup connected to the gateway");
			} catch (SocketTimeoutException e) {
				// nobody came: the key was not decoded
			}
		} finally {
			gateway.close();
		}
	}
}
