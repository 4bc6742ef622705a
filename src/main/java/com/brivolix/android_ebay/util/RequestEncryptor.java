package com.brivolix.android_ebay.util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts request text for the /CP endpoint: AES/CBC/PKCS5Padding with the key the server shares,
 * a fresh random IV in front of the cipher text. RequestDecryptor reverses it.
 */
public class RequestEncryptor {
	static final byte[] KEY = "bonfire-android!".getBytes();
	static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	public static byte[] encrypt(String s) {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
			byte[] body = cipher.doFinal(s.getBytes("UTF-8"));
			byte[] out = new byte[iv.length + body.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(body, 0, out, iv.length, body.length);
			return out;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
