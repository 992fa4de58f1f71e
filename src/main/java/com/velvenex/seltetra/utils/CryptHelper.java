/*
 * Encrypts and decrypts strings under a passphrase, and hashes strings to hex. encrypt and decrypt
 * both get their Cipher from cipher, which derives the same key from the same string each time.
 * The IV is never stored apart from the text; it travels at the front of the encoded bytes, and
 * decrypt reads it back from there.
 */
package com.velvenex.seltetra.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * @class CryptHelper:
 * 
 *        AES-128/CBC with a key taken from the SHA-256 of the key string; the text is the Base64 of
 *        a random IV followed by the cipher text, so decrypt with the same key gives the input
 *        back. SHA1 gives a hex digest.
 */
public class CryptHelper {

	public static String encrypt(String text, String key) {
		try {
			byte[] iv = new byte[16];
			// A fresh random IV on each call means encrypting the same text twice gives different
			// output.
			new SecureRandom().nextBytes(iv);
			byte[] data = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes("UTF-8"));
			// copyOf puts the 16 IV bytes first, and arraycopy appends the cipher text after them.
			// For "abc", the 3 bytes pad to one 16-byte block, so out holds 32 bytes and the
			// Base64 text is 44 characters.
			byte[] out = Arrays.copyOf(iv, iv.length + data.length);
			System.arraycopy(data, 0, out, iv.length, data.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decrypt(String text, String key) {
		try {
			byte[] in = Base64.decode(text, Base64.NO_WRAP);
			// The first 16 bytes are the IV and the rest is cipher text. A wrong key or damaged
			// text that fails the padding check ends in IllegalArgumentException.
			Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException, UnsupportedEncodingException {
		// Only the first 16 of the 32 digest bytes are kept, which gives an AES-128 key.
		byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// The & 0xff reads the byte as unsigned, so -1 prints as ff, not ffffffff. The 20
			// digest bytes give 40 hex characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
