/*
 * Common contract for the authenticators: credentials are set and read, exposed to the HTTP client
 * through a CredentialsProvider, and dropped by logout.
 */
package it.app3.android.libs.network.auth;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;

public interface IAuthenticator {

	public UsernamePasswordCredentials getCredentials();
	public void setCredentials(UsernamePasswordCredentials credentials);
	public CredentialsProvider getCredentialsProvider();
	public void logout();

}
