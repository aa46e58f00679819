/*
 * Encrypts and decrypts whole byte arrays in one call each, both through run, which builds a fresh
 * Cipher every time so no two calls share cipher state.
 */
package it.app3.android.libs.security.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) with the given raw key of 16, 24 or 32 bytes.
 */
public class AESCrypto implements ICrypto {

	private final SecretKeySpec key;

	public AESCrypto(byte[] key) {
		this.key = new SecretKeySpec(key, "AES");
	}

	public byte[] encrypt(byte[] input) {
		return run(Cipher.ENCRYPT_MODE, input);
	}

	public byte[] decrypt(byte[] input) {
		return run(Cipher.DECRYPT_MODE, input);
	}

	private byte[] run(int mode, byte[] input) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, key);
			return cipher.doFinal(input);
		} catch (Exception e) {
			// Key, padding and provider failures, such as a key of bad length or bad padding met
			// on decrypt, reach the caller as unchecked exceptions.
			throw new RuntimeException(e);
		}
	}
}
