/*
 * Holds the connection settings, one shared Apache HttpClient and one HttpContext that every call
 * goes through, plus an optional authenticator and store and a cache manager created with the
 * client. executeCall sends each request on the shared client together with the shared context, so
 * anything kept in the context, such as the credentials provider or recorded auth state, carries
 * across calls. reset rebuilds the client, reapplies timeouts and replaces the context.
 * setupHttpClient must run before setupHttpConnectionParams, because the latter reads the params
 * of the current client. createQueue hands out queues bound to this client.
 */
package it.app3.android.libs.network;

import it.app3.android.libs.logger.Log;
import it.app3.android.libs.network.auth.IAuthenticator;
import it.app3.android.libs.network.cache.CacheManager;
import it.app3.android.libs.store.IStore;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthState;
import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class NetworkClient {

	protected static final String TAG = "NetworkClient";

	// configuration

	private String scheme = "http"; // http (https for SSL)
	private String host = null;
	private String basePath = "/"; // all url calls will be relative to this path
	private int port = 80; // 80 (443 for SSL)
	private String userAgent = null; // custom user agent (used in all calls)

	// authentication

	protected IAuthenticator authenticator = null;
	protected IStore store = null;
	protected CacheManager cacheManager = null;

	// http client

	protected HttpClient httpClient;
	protected int defaultConnectionTimeout = 5000;
	protected int defaultSocketTimeout = 15000;

	protected HttpContext httpContext;

	public NetworkClient() {

		setupHttpClient();
		// The params belong to the client built on the line above, so these timeouts apply only to
		// that client instance.
		setupHttpConnectionParams(defaultConnectionTimeout, defaultSocketTimeout);

		// The first context has no credentials provider; an authenticator set later takes effect
		// only once resetHttpContext runs.
		httpContext = new BasicHttpContext();

		cacheManager = new CacheManager(this);

	}

	// public methods

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public String getFullBasePath() {
		return String.format("%s://%s:%d%s", getScheme(), getHost(), getPort(), getBasePath());
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	public HttpContext getHttpContext() {
		return httpContext;
	}

	public IAuthenticator getAuthenticator() {
		return authenticator;
	}

	public void setAuthenticator(IAuthenticator authenticator) {
		this.authenticator = authenticator;
	}

	public IStore getStore() {
		return store;
	}

	public void setStore(IStore store) {
		this.store = store;
	}

	public CacheManager getCacheManager() {
		return cacheManager;
	}

	public int getDefaultConnectionTimeout() {
		return defaultConnectionTimeout;
	}

	public int getDefaultSocketTimeout() {
		return defaultSocketTimeout;
	}

	protected void reset(int connectionTimeout, int socketTimeout) {

		// Shuts down the old client's connection manager, builds a new client with the given
		// timeouts in milliseconds and starts a fresh context, so auth state recorded on the old
		// context is dropped.
		Log.d(TAG, "reset rest client");

		setupHttpClient();
		setupHttpConnectionParams(connectionTimeout, socketTimeout);

		resetHttpContext();

	}

	protected void resetHttpContext() {

		httpContext = new BasicHttpContext();

		// The provider is read from the authenticator at this moment; setAuthenticator alone never
		// updates the context.
		if (authenticator != null)
			httpContext.setAttribute(ClientContext.CREDS_PROVIDER, authenticator.getCredentialsProvider());

	}

	public HttpResponse executeCall(AbstractCall call) {

		HttpResponse response = null;

		try {

			// The same context object is passed on every call, so calls on several threads share
			// it.
			response = httpClient.execute(call.getRequest(), httpContext);

		} catch (Exception e) {

			// Any failure is swallowed and null is returned; the call classes check for a null
			// response.
			e.printStackTrace();

		}

		return response;

	}

	protected void logTargetAuthState() {

		// Reads the auth state HttpClient records in the context while executing; null means none
		// has been recorded yet.
		AuthState state = (AuthState) httpContext.getAttribute(ClientContext.TARGET_AUTH_STATE);

		if (state == null) {

			Log.t(TAG, "target auth scope is null");

			return;

		}

		Log.t(TAG, "target auth scope: " + state.getAuthScope());
		Log.t(TAG, "target auth scheme: " + state.getAuthScheme());
		Log.t(TAG, "target auth credentials: " + state.getCredentials());

	}

	public CallQueue createQueue() {

		CallQueue queue = new CallQueue();

		// Binds the queue to this client, so its calls use this client's HttpClient and context.
		queue.restClient = this;

		return queue;

	}

	public void setupHttpClient() {

		// On the first call from the constructor the field is still null; later calls close the
		// old connection manager before it is replaced.
		if (httpClient != null) {

			httpClient.getConnectionManager().shutdown();

		}

		httpClient = new DefaultHttpClient();

	}

	protected void setupHttpConnectionParams(int connectionTimeout, int socketTimeout) {

		HttpParams params = httpClient.getParams();

		// The defaults are 5000 ms to connect and 15000 ms of waiting for data on an open socket.
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		HttpConnectionParams.setSoTimeout(params, socketTimeout);

	}

}
