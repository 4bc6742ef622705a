package com.brivolix.android_ebay.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts what RequestEncryptor.encrypt produced: the first 16 bytes are the IV, the rest the cipher text.
 */
public class RequestDecryptor {

	public static String decrypt(byte[] b) {
		try {
			Cipher cipher = Cipher.getInstance(RequestEncryptor.TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(RequestEncryptor.KEY, "AES"), new IvParameterSpec(b, 0, 16));
			return new String(cipher.doFinal(b, 16, b.length - 16), "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
