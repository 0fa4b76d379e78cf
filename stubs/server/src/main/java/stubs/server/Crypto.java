/*
 * Part of the stand-in for the vendor's servers: the app's AES envelope. Requests come
 * encrypted with the app's fixed key, replies go back encrypted with SHA-256 of the machine id.
 * Both are IV || AES/CBC ciphertext in Base64 with '+' → '-', '/' → '_' and one '=' dropped.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Crypto {
	private static final String REQUEST_KEY = "ENCRYPTION_KEY_PLACEHOLDER";
	private static final SecureRandom RANDOM = new SecureRandom();

	private Crypto() {
	}

	static String open(String text) throws Exception {
		String b64 = text.trim().replace('-', '+').replace('_', '/');
		while (b64.length() % 4 != 0) {
			b64 += "=";
		}
		byte[] all = Base64.getDecoder().decode(b64);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key(REQUEST_KEY), new IvParameterSpec(Arrays.copyOf(all, 16)));
		return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
	}

	static String seal(String plain, String machineId) throws Exception {
		byte[] iv = new byte[16];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key(machineId), new IvParameterSpec(iv));
		byte[] ct = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
		byte[] all = new byte[iv.length + ct.length];
		System.arraycopy(iv, 0, all, 0, iv.length);
		System.arraycopy(ct, 0, all, iv.length, ct.length);
		String b64 = Base64.getEncoder().encodeToString(all).replace('+', '-').replace('/', '_');
		return b64.endsWith("=") ? b64.substring(0, b64.length() - 1) : b64;
	}

	private static SecretKeySpec key(String secret) throws Exception {
		return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), "AES");
	}
}
