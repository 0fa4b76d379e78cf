/*
 * Computes uppercase hex SHA-256 digests, reading 8192 bytes at a time, either from a file it
 * opens itself or from a stream the caller hands over. Both paths turn the digest into text
 * through toHex, which joins HexEncoder's text for each byte in order. A missing digest algorithm
 * or a missing file is logged and returns null, while a read failure is rethrown as an unchecked
 * RuntimeException.
 */
package com.dorrevex.secureaplus.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import timber.log.Timber;

public class FileHasher {

    public static String hashFile(File file) {
        MessageDigest sha256;
        try {
            sha256 = MessageDigest.getInstance("SHA256");
        } catch (NoSuchAlgorithmException e) {
            Timber.e(e, "Exception while getting digest");
            return null;
        }

        FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Timber.e(e, "Exception while getting FileInputStream");
            return null;
        }

        byte[] readBuffer = new byte[8192];

        try {
            int bytesRead;
            while((bytesRead = fileInputStream.read(readBuffer)) > 0){
                sha256.update(readBuffer, 0, bytesRead);
            }
            byte[] digest = sha256.digest();
            // Uppercasing is applied after toHex, so the case that HexEncoder uses does not affect
            // the result.
            return toHex(digest).toUpperCase();
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for SHA256", e);
        } finally {
            try {
                fileInputStream.close();
            } catch (IOException e) {
                Timber.e(e, "Exception on closing SHA256 input stream");
            }
        }
    }

    private static String toHex(byte[] bytes) {
        final StringBuilder digest = new StringBuilder();
        final HexEncoder hexEncoder = new HexEncoder();
        for (byte b : bytes) {
            digest.append(hexEncoder.toHex(b));
        }
        return digest.toString();
    }

    /**
     * Returns two strings: index 0 is the hash and index 1 is the number of bytes read, as decimal
     * text. Once reading starts, the stream is closed here in the finally block. The early null
     * return for a missing algorithm leaves the stream open for the caller.
     */
    public static String[] hashStream(InputStream inputStream) {
        MessageDigest sha256;
        try {
            sha256 = MessageDigest.getInstance("SHA256");
        } catch (NoSuchAlgorithmException e) {
            Timber.e(e, "Exception while getting digest");
            return null;
        }

        byte[] readBuffer = new byte[8192];

        try {
            int bytesRead = 0;
            int readTotal = 0;
            while ((bytesRead = inputStream.read(readBuffer)) > 0) {
                sha256.update(readBuffer, 0, bytesRead);
                readTotal += bytesRead;
            }
            byte[] digest = sha256.digest();
            String hash = toHex(digest).toUpperCase();
            return new String[] { hash, String.valueOf(readTotal) };
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for SHA256", e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                Timber.e(e, "Exception on closing SHA256 input stream");
            }
        }
    }
}
