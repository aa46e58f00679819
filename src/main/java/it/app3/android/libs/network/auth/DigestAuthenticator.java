/*
 * Works like the Basic authenticator but scopes the credentials to the digest scheme:
 * setCredentials puts them into a BasicCredentialsProvider under the scope built once in the
 * constructor.
 */
package it.app3.android.libs.network.auth;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;

public class DigestAuthenticator implements IAuthenticator {
	
	protected static final String TAG = "DigestAuthenticator";
	
	private static final String AUTH_SCHEME = "digest";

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

	private void setupCredentialsProvider() {
		this.credentialsProvider.setCredentials(authScope, credentials);
	}

	public DigestAuthenticator(String authHost, int authPort, String realm) {
		// Unlike the Basic authenticator, the realm is passed through as given, with no explicit
		// ANY_REALM substitution.
		authScope = new AuthScope(authHost, authPort, realm, AUTH_SCHEME);
		credentialsProvider = new BasicCredentialsProvider();
	}

	/**
	 * Clears every entry in the provider; the credentials field is kept, so getCredentials still
	 * returns them.
	 */
	public void logout() {
		credentialsProvider.clear();
	}

}
