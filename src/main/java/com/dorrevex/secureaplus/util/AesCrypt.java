/*
 * Encrypts text with AES-256 in CBC mode and packs it as URL-safe Base64, and unpacks and decrypts
 * such text. encrypt keys AES with the SHA-256 digest of a fixed string and puts a fresh random
 * 16-byte IV in front of the ciphertext. decrypt hashes the key text it is given in the same way,
 * so it only recovers encrypt's output when it is given that same string.
 */
package com.dorrevex.secureaplus.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypt {

    public static String encrypt(final String plainMessage) throws
            UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update("ENCRYPTION_KEY_PLACEHOLDER".getBytes("UTF-8"));
        byte[] keyBytes = new byte[32];
        System.arraycopy(digest.digest(), 0, keyBytes, 0, keyBytes.length);

        SecureRandom random = new SecureRandom();

        // A new IV on each call makes equal messages encrypt differently. It travels unencrypted
        // ahead of the ciphertext because decrypt reads it from there.
        byte iv[] = new byte[16];
        random.nextBytes(iv);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
        // PKCS7 rounds the UTF-8 length up to the next multiple of 16 and always adds at least one
        // byte: 20 bytes give 32, and an empty string gives 16.
        byte[] encryptedMessageBytes = cipher.doFinal(plainMessage.getBytes("UTF-8"));
        byte[] messageWithIVBytes = new byte[encryptedMessageBytes.length + iv.length];
        System.arraycopy(iv, 0, messageWithIVBytes, 0, iv.length);
        System.arraycopy(encryptedMessageBytes, 0, messageWithIVBytes, iv.length,
                encryptedMessageBytes.length);
        String encryptedMessage = new String(Base64.encode(messageWithIVBytes,Base64.NO_WRAP),"UTF-8");
        return toUrlSafeBase64(encryptedMessage);
    }

    public static String decrypt(final String encryptedMessage, String decryptionKey)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(decryptionKey.getBytes("UTF-8"));
        byte[] keyBytes = new byte[32];
        System.arraycopy(digest.digest(), 0, keyBytes, 0, keyBytes.length);
        // Input that decodes to fewer than 16 bytes makes the IV copy throw an unchecked
        // IndexOutOfBoundsException.
        byte[] messageAsBytes = Base64.decode(fromUrlSafeBase64(encryptedMessage),Base64.NO_WRAP);
        byte iv[] = new byte[16];
        System.arraycopy(messageAsBytes, 0, iv, 0, iv.length);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
        byte[] encryptedMessageBytes = new byte[messageAsBytes.length - iv.length];
        System.arraycopy(messageAsBytes, iv.length, encryptedMessageBytes, 0, encryptedMessageBytes.length);
        final byte[] decryptedMessageBytes = cipher.doFinal(encryptedMessageBytes);
        return new String(decryptedMessageBytes, "UTF-8");
    }


    private static String fromUrlSafeBase64(String urlString) {
        urlString = urlString.replaceAll("-", "\\+");
        urlString = urlString.replaceAll("_", "/");
        // Restores the padding that toUrlSafeBase64 removed. For example, 32 bytes encode to 44
        // characters ending in one '='; stripping it leaves 43, 43 % 4 is 3, so one '=' is added
        // back.
        switch (urlString.length() % 4) {
            case 0:
                break;
            case 2:
                urlString += "==";
                break;
            case 3:
                urlString += "=";
            default:
                break;
        }
        return urlString;
    }

    private static String toUrlSafeBase64(String urlString) {
        urlString = urlString.replaceAll("\\+", "-");
        urlString = urlString.replaceAll("/", "_");
        // Only one trailing '=' is removed. A 64-byte payload encodes to 88 characters ending in
        // "==", which leaves 87 here, and fromUrlSafeBase64 then adds one '=' back to reach 88.
        urlString = urlString.replaceAll("=$", "");
        return urlString;
    }
}
