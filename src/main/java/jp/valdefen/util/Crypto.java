package jp.valdefen.util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

	/** Placeholder AES key (16 bytes); the real key is not part of this project. */
	private static final String AES_KEY = "YOUR_AES_KEY_128";
	private static final String GUEST_SEED = "YOUR_GUEST_SEED";

	/** Lower-case hex MD5 of the UTF-8 text. */
	public static String encryptMD5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/** AES (ECB, PKCS5 padding) of the UTF-8 text with AES_KEY, as Base64 without line breaks. */
	public static String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes("UTF-8"), "AES"));
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public static String getGuestSeed() {
		return GUEST_SEED;
	}
}
