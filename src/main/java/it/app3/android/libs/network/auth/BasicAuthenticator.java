/*
 * Supplies HTTP Basic credentials to an Apache HttpClient: the constructor fixes one AuthScope for
 * a host, port and realm. Each setCredentials call files the credentials in a
 * BasicCredentialsProvider under that scope, and the client reads them through
 * getCredentialsProvider.
 */
package it.app3.android.libs.network.auth;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;

public class BasicAuthenticator implements IAuthenticator {
	
	protected static final String TAG = "BasicAuthenticator";

	private static final String AUTH_SCHEME = "basic";

	public AuthScope getAuthScope() {
		return authScope;
	}

	private AuthScope authScope;
	
	private UsernamePasswordCredentials credentials;

	public UsernamePasswordCredentials getCredentials() {
		return credentials;
	}

	public void setCredentials(UsernamePasswordCredentials credentials) {
		this.credentials = credentials;
		setupCredentialsProvider();
	}

	public CredentialsProvider getCredentialsProvider() {
		return credentialsProvider;
	}

	private CredentialsProvider credentialsProvider;

	/**
	 * Replaces any earlier credentials for the same scope, since the provider keys its entries by
	 * AuthScope.
	 */
	private void setupCredentialsProvider() {
		this.credentialsProvider.setCredentials(authScope, credentials);
	}
	
	public BasicAuthenticator(String authHost, int authPort, String authRealm) {
		// A null realm becomes ANY_REALM, so the credentials answer a Basic challenge from any
		// realm on that host and port.
		if (authRealm == null) {
			authScope = new AuthScope(authHost, authPort, 
				AuthScope.ANY_REALM, AUTH_SCHEME);
		} else {
			authScope = new AuthScope(authHost, authPort, authRealm, AUTH_SCHEME);
		}
		
		credentialsProvider = new BasicCredentialsProvider();
	}

	/**
	 * Only the provider is cleared; getCredentials still returns the last credentials set.
	 */
	public void logout() {
		credentialsProvider.clear();
	}
}
