package com.telvelix.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;

/**
 * AES-GCM encryption of stored and sent secrets (the cloud password). The result is Base64 of a
 * random 12-byte nonce followed by the cipher text; the key is fixed so a stored value can be read
 * back by every run of the program.
 */
public class AESencrp {
	private static final String ALGORITHM = "AES/GCM/NoPadding"; //$NON-NLS-1$
	private static final SecretKeySpec KEY = new SecretKeySpec("tV7#pos!Kq2$wL9z".getBytes(StandardCharsets.UTF_8), "AES"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final int NONCE_LENGTH = 12;

	/**
	 * An empty text stays empty, so callers' "password is empty" checks still hold after
	 * encryption.
	 */
	public static String encrypt(String text) throws Exception {
		if (StringUtils.isEmpty(text)) {
			return text;
		}
		byte[] nonce = new byte[NONCE_LENGTH];
		// A fresh random nonce on every call: GCM must never reuse a nonce with the same key.
		// Because of it, the same text encrypts differently each time.
		new SecureRandom().nextBytes(nonce);
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		// The 128-bit tag is added after the cipher text. For example, a 5-byte text gives 12 + 5
		// + 16 = 33 bytes, or 44 Base64 characters.
		cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(128, nonce));
		byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(nonce.length + encrypted.length).put(nonce).put(encrypted).array());
	}

	/**
	 * Expects encrypt's layout. Unlike encrypt, an empty text is not passed through here; data
	 * that is too short, or in which any byte has changed, throws.
	 */
	public static String decrypt(String text) throws Exception {
		byte[] data = Base64.getDecoder().decode(text);
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		// The first 12 bytes are the nonce; the rest is cipher text followed by the tag.
		cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(128, data, 0, NONCE_LENGTH));
		return new String(cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH), StandardCharsets.UTF_8);
	}
}
