/*
 * Provides an HTTP network client that reaches its server either directly or through an SSH tunnel
 * whose endpoint and credentials come from an encrypted connection code.
 * loadConnectionParametersFromCode decrypts and parses that code into connectionParameters. setup
 * then points the inherited client either at the server or at a local forwarded port, after
 * connectToCharlie has opened the tunnel, and executeCall runs requests over the result. setup
 * reads whichever parameters were loaded last, or the fresh defaults after reset. Subclasses
 * supply the encrypted private key, the encrypted host fingerprints, the key material used by
 * decrypt, and the SSH ports.
 */
package it.app3.android.apps.mss;

import android.content.Context;
import android.util.Base64;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.KnownHosts;
import ch.ethz.ssh2.ServerHostKeyVerifier;

import it.app3.android.libs.logger.Log;
import it.app3.android.libs.network.AbstractCall;
import it.app3.android.libs.network.NetworkClient;
import it.app3.android.libs.security.crypto.AESCrypto;
import it.app3.android.libs.security.crypto.VSCrypto;
import it.app3.android.libs.utils.NetworkStatus;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;

/*
 * Abstract network client
 *
 */
public abstract class MSSNetworkClient extends NetworkClient {
	private static final String TAG = MSSNetworkClient.class.getSimpleName();
	// SSH Stuff

	protected abstract String getIdRsa();

	protected abstract String[] getKnownFingerprints();

	protected abstract byte[] getLv0();

	@Deprecated
	protected abstract int getSshHostPort();

	protected abstract int getSshLocalPort();

	/**
	 * Passed to connect as the TCP connection timeout and the key-exchange timeout, both in
	 * milliseconds.
	 */
	protected int sshConnectionTimeoutMsec = 10000;
	protected int sshTimeoutMsec = 20000;
	/**
	 * The current tunnel, replaced on every connectToCharlie call after the previous one has been
	 * closed.
	 */
	protected Connection sshConnection;

	protected ConnectionParameters connectionParameters = new ConnectionParameters();


	// Create a ServerHostKeyVerifier to verify what server host lv0 is accepted

	ServerHostKeyVerifier serverHostKeyVerifier = new ServerHostKeyVerifier() {

		// Accepts the host key only if its hex fingerprint equals one of the decrypted known
		// fingerprints. Returning false makes the SSH connect fail, which connectToCharlie then
		// reports as false.
		@Override
		public boolean verifyServerHostKey(String hostname, int port,
				String serverHostKeyAlgorithm, byte[] serverHostKey)
				throws Exception {

			Log.t(TAG, "verify the server host lv0 ...");
			Log.t(TAG, "hostname " + hostname + ", port " + port
					+ ", serverHostKeyAlgorithm " + serverHostKeyAlgorithm
					+ ", serverHostKey " + serverHostKey);

			boolean foundFingerprint = false;
			// See what the "hex fingerprint" is for the server host lv0
			String fingerprint = KnownHosts.createHexFingerprint(
					serverHostKeyAlgorithm, serverHostKey);
			Log.t(TAG, "hex fingerprint " + fingerprint);
			// check this against our known hex fingerprints

			for (String onefpEnc : getKnownFingerprints()) {

				// An entry that fails to decrypt comes back null and never matches, so the loop
				// moves on to the next entry.
				String onefp = decrypt(onefpEnc);
				if (fingerprint.equals(onefp)) {
					foundFingerprint = true;
					break;
				}
			}

			if (!foundFingerprint) {
				Log.t(TAG, "the server host lv0 is invalid!");
			}

			return foundFingerprint;
		}

	};

	/**
	 * Returns null on any failure. SocketTimeoutException is not a subclass of SocketException, so
	 * it needs its own catch. Both cases retry once through a fresh tunnel, but only in SSHTunnel
	 * mode; a Direct connection just returns null.
	 */
	@Override
	public HttpResponse executeCall(AbstractCall call) {

		HttpResponse httpResponse = null;

		try {
			httpResponse = httpClient.execute(call.getRequest(), httpContext);
		} catch (SocketException e) {
			Log.e(TAG, "catched a socket exception while executing a call");
			Log.t(TAG, e);

			if (connectionParameters.getConnectionType() == (ConnectionParameters.ConnectionType.SSHTunnel))
				httpResponse = reconnectToSSHAndExecuteCall(call);

		} catch (SocketTimeoutException e) {
			Log.e(TAG, "catched a socket timeout while executing a call");
			Log.t(TAG, e);

			if (connectionParameters.getConnectionType() == (ConnectionParameters.ConnectionType.SSHTunnel))
				httpResponse = reconnectToSSHAndExecuteCall(call);

		} catch (Exception e) {

			Log.e(TAG, "catched a unknown exception while executing a call");
			Log.t(TAG, e);

			httpResponse = null;
		}

		return httpResponse;
	}

	// if secure connection is lost, reconnect to it and reexecute the call
	protected HttpResponse reconnectToSSHAndExecuteCall(AbstractCall call) {

		HttpResponse httpResponse = null;
		Log.d(TAG, "reconnect to secure server");

		// Rebuilds the tunnel before retrying; if that fails, the call is not retried at all.
		if (!connectToCharlie()) {
			return null;
		}

		// The retry is not covered by executeCall's handlers, so a second failure ends here with
		// null rather than triggering another reconnect.
		try {
			Log.d(TAG, "reexecute call");
			httpResponse = this.httpClient.execute(call.getRequest(),
					this.httpContext);
			return httpResponse;

		} catch (Exception e1) {
			Log.e(TAG,
					"catched a exception while reconnecting to secure server and executing a call");
			Log.t(TAG, e1);

			httpResponse = null;
		}

		return null;
	}

	public ConnectionParameters getConnectionParameters() {
		return this.connectionParameters;
	}

	/**
	 * On a parse failure, the current parameters are kept unchanged and false is returned.
	 */
	public boolean loadConnectionParametersFromCode(String connectionCode) {

		String plain = decrypt(connectionCode);

		// Try to get the connection parameters from the given connection code
		ConnectionParameters parameters = new ConnectionCodeParser()
				.parseData(plain);
		if (parameters == null) {
			return false;
		}
		this.connectionParameters = parameters;

		return true;
	}

	/**
	 * Returns null when the network is acceptable and a localized message otherwise. A null SSID
	 * means there is no WiFi requirement, an empty SSID accepts any WiFi network, and a non-empty
	 * SSID must equal the connected one exactly. For example, target "A" while connected to "B"
	 * gives the wrong-network message, and target "" with WiFi off gives the generic not-connected
	 * message.
	 */
	public String errorMessageForNetworkCheck(Context ctx) {
		String targetSSID = this.connectionParameters.getWifiSsid();
		if (targetSSID == null) {
			return null;
		}

		// Check if the user is connected to WiFi
		if (!NetworkStatus.isWifiConnected(ctx)) {
			if (!targetSSID.equals("")) {
				return String.format(
						ctx.getString(R.string.wifi_not_connected_with_ssid_error),
						targetSSID);
			} else {
				return ctx.getString(R.string.wifi_not_connected_error);
			}
		}

		// Check if the connected network is the expected one
		if (!targetSSID.equals("")
				&& !targetSSID.equals(NetworkStatus.getWifiSSID(ctx))) {
			return String
					.format(ctx.getString(R.string.wifi_wrong_network_with_ssid_error),
							targetSSID);
		}

		// The network is ok!
		return null;
	}

	public void reset() {
		this.connectionParameters = new ConnectionParameters();
	}

	/**
	 * A connection type other than Direct or SSHTunnel leaves host and port untouched and returns
	 * false.
	 */
	public boolean setup() {
		boolean success = false;

		// Setup the client
		if (this.connectionParameters.getConnectionType() == ConnectionParameters.ConnectionType.Direct) {
			setHost(this.connectionParameters.getServerAddress());
			setPort(this.connectionParameters.getServerPort());

			success = true;
		} else if (this.connectionParameters.getConnectionType() == ConnectionParameters.ConnectionType.SSHTunnel) {
			// Always connect through the local ssh forwarded port
			setHost("127.0.0.1");
			// The HTTP client targets the device end of the forwarder, which connectToCharlie
			// binds to this same local port.
			setPort(getSshLocalPort());

			// A charlie port of 0 counts as unset and falls back to the subclass's getSshHostPort
			// value.
			if (this.connectionParameters.getCharliePort() == 0) {
				this.connectionParameters
						.setCharliePort(getSshHostPort());
			}

			success = connectToCharlie();
		}
		return success;
	}

	/**
	 * Returns true only after connect, key authentication and the local port forwarder have all
	 * succeeded. Each failure after the new Connection is created closes it and returns false.
	 */
	private boolean connectToCharlie() {
		Log.d(TAG, "start a new connection to secure server");

		if (sshConnection != null) {

			// closing existing connection

			Log.d(TAG, "closing old connection ...");
			sshConnection.close();
		}
		String idRsaEnc = getIdRsa();

		String idRsa = decrypt(idRsaEnc);

		if (idRsa == null) {
			Log.t(TAG, "error while decrypting private lv0");
			return false;
		}

		// Create a new connection

		sshConnection = new Connection(
				this.connectionParameters.getCharlieAddress(), this.connectionParameters.getCharliePort());

		boolean isAuthenticated = false;
		try {
			Connection conn = sshConnection;
			// Now connect to the server

			Log.d(TAG, "connecting ...");
			conn.connect(serverHostKeyVerifier, // host key verified
					sshConnectionTimeoutMsec, // connection timeout (msec)
					sshTimeoutMsec); // key exchange timeout (msec)

			// Authenticate with the private lv0

			Log.t(TAG, "authenticating with private lv0 ...");
			// The decrypted private key text is passed as a char array, and the third argument is
			// the password for that key.
			isAuthenticated = conn.authenticateWithPublicKey(
					this.connectionParameters.getCharlieUser(), idRsa.toCharArray(),
					this.connectionParameters.getCharliePass());

			if (!isAuthenticated) {
				Log.t(TAG, "failed to authenticate with private lv0");
				sshConnection.close();
				return false;
			}

			// Local port forwarding for the server

			Log.t(TAG, "creating port forwarder...");
			// Forwards connections on the local port through the SSH host to the server address
			// and port, so that address is resolved from the SSH host's side.
			sshConnection.createLocalPortForwarder(getSshLocalPort(),
					this.connectionParameters.getServerAddress(),
					this.connectionParameters.getServerPort());

		} catch (IOException ex) {
			Log.d(TAG, "failed to connect");
			Log.t(TAG, ex);

			sshConnection.close();
			return false;
		}

		Log.d(TAG, "connected successfully");

		return true;
	}

	/**
	 * Base64-decodes both the input and getLv0(), turns the second into an AES key with VSCrypto,
	 * then AES-decrypts the input as UTF-8 text. Any exception, including one from a null input,
	 * is logged and yields null.
	 */
	private String decrypt(String encrypted) {
		String plain = null;
		try {
			byte[] b64data = Base64.decode(encrypted.getBytes(), Base64.DEFAULT);
			byte[] b64key = Base64.decode(getLv0(), Base64.DEFAULT);

			AESCrypto aes = new AESCrypto(new VSCrypto().decrypt(b64key));

			plain = new String(aes.decrypt(b64data), "UTF8");
		} catch (Exception e) {
			Log.t(TAG, e);
		}

		return plain;
	}
}
