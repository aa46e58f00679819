/*
 * Pairs an encrypt and a decrypt operation over whole byte arrays.
 */
package it.app3.android.libs.security.crypto;

public interface ICrypto {

	public abstract byte[] encrypt(byte[] input);

	public abstract byte[] decrypt(byte[] input);
}
