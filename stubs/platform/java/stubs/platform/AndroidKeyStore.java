/*
 * A stand-in for the device's "AndroidKeyStore" provider, which a JVM has not: a key store and
 * an AES key generator that keep secret keys in memory under their alias for the JVM's life.
 * The keys are plain AES keys, so the JVM's own ciphers use them.
 */
package stubs.platform;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys come back as SecretKeySpec, whose getEncoded gives the raw bytes. Secret keys from the
 * device store give null there.
 */
public class AndroidKeyStore extends Provider {

	static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

	public AndroidKeyStore() {
		super("AndroidKeyStore", "1.0", "Stand-in for the device key store");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", AesGenerator.class.getName());
	}

	/**
	 * Reads the alias and key size from the platform's KeyGenParameterSpec (an Android class, so
	 * by name).
	 */
	public static class AesGenerator extends KeyGeneratorSpi {
		private String alias;
		private int size = 128;
		private SecureRandom random = new SecureRandom();

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			try {
				alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
				int bits = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
				size = bits > 0 ? bits : 128;
			} catch (ReflectiveOperationException e) {
				throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required", e);
			}
			if (random != null) {
				this.random = random;
			}
		}

		@Override
		protected void engineInit(SecureRandom random) {
			throw new IllegalStateException("KeyGenParameterSpec required");
		}

		@Override
		protected void engineInit(int keysize, SecureRandom random) {
			throw new IllegalStateException("KeyGenParameterSpec required");
		}

		@Override
		protected SecretKey engineGenerateKey() {
			byte[] bytes = new byte[size / 8];
			random.nextBytes(bytes);
			SecretKey key = new SecretKeySpec(bytes, "AES");
			KEYS.put(alias, key);
			return key;
		}
	}

	public static class Store extends KeyStoreSpi {
		@Override
		public Key engineGetKey(String alias, char[] password) {
			return KEYS.get(alias);
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return null;
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("not supported");
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("not supported");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			throw new KeyStoreException("not supported");
		}

		@Override
		public void engineDeleteEntry(String alias) {
			KEYS.remove(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(KEYS.keySet());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return KEYS.containsKey(alias);
		}

		@Override
		public int engineSize() {
			return KEYS.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return KEYS.containsKey(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) {
			// Nothing to read: the keys live in memory.
		}
	}
}
