/*
 * Decrypts through native code; EntitlementsValidator uses it to recover the AES key.
 */
package it.app3.android.libs.security.crypto;

public class VSCrypto {
	static {
		// Runs once, on the class's first use, before any native call.
		System.loadLibrary("VSC");
	}

	public native byte[] decrypt(byte[] data);
}
