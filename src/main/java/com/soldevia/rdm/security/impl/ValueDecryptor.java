/*
 * Decrypts Base64 AES-GCM values with a key built from a native secret, caching non-empty results
 * by the SHA-256 of the encrypted text. decryptCached is the entry point: it hashes the input and
 * returns a cached plaintext if one is present. Otherwise it calls decryptValue, which derives the
 * key through deriveAesKey on every call. Hashing or decryption failures are logged and return
 * null, and null or blank results are not cached, so a failing value is tried again each time.
 */
package com.soldevia.rdm.security.impl;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;

public class ValueDecryptor {

	/**
	 * Shared across threads and never cleared. Keys are Base64 SHA-256 hashes of the encrypted
	 * text, and values are the plaintext.
	 */
	private static Map<String, String> cache = new ConcurrentHashMap<>();

	public static String decryptCached(String encryptedValue) {
		// getBytes uses the platform default charset, and a null input throws here before the
		// cache is read.
		String encryptHash = sha256Base64(encryptedValue.getBytes());
		if (SecurityUtils.trimmedLength(cache.get(encryptHash)) != 0) {
			return cache.get(encryptHash);
		}
		String decryptedValue = decryptValue(encryptedValue);
		if (SecurityUtils.trimmedLength(decryptedValue) != 0){
			cache.put(encryptHash, decryptedValue);
		}
		return decryptedValue;
	}


	// The AES key is the first 16 bytes of the reversed, Base64-decoded native secret.
	static String deriveAesKey(){
		final byte[] decode = Base64.decode(new StringBuilder().append(RDMCipherNative.getTransCipherSecretKey()).
				reverse().toString());
		SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(decode, 16), "AES");
		// Returned as Base64 text, which decryptValue decodes back into key bytes.
		return new String(Base64.encode(secretKey.getEncoded()));
	}

	static String sha256Base64(byte[] plainBytes){
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.reset();
			byte[] hash = md.digest(plainBytes);
			return new String(Base64.encode(hash));
		} catch (NoSuchAlgorithmException ex) {
			SecurityUtils.logInfo("Exception while generating hash : "+ex.getMessage());
		}
		return null;
	}

	// Input is Base64 of a 12-byte IV followed by the AES-GCM ciphertext.
	static String decryptValue(String cipherBytes){
		// The key is derived again on each call; caching happens only in decryptCached.
		String key = deriveAesKey();
		try {
			ByteBuffer byteBuffer = ByteBuffer.wrap(Base64.decode(cipherBytes.getBytes("UTF-8")));
			final byte[] iv = new byte[12];
			// Decoded input shorter than 12 bytes makes this get throw BufferUnderflowException,
			// which the catch below turns into a null result.
			byteBuffer.get(iv);
			byte[] cipherTextBytes = new byte[byteBuffer.remaining()];
			byteBuffer.get(cipherTextBytes);
			Cipher cipher;

			cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(key), "AES"), new IvParameterSpec(iv));

			// doFinal also checks the GCM tag, so altered data or a wrong key throws and yields
			// null. The plaintext is decoded with the platform default charset.
			return new String(cipher.doFinal(cipherTextBytes));
		} catch (Exception ex) {
			SecurityUtils.logInfo("Exception :"+ex.getMessage());
		}
		return null;
	}
}
