package com.galmerio.kyoprint.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES on whole 16-byte blocks without padding, so a block stays 16 bytes and decryptData inverts
 * encryptData.
 */
public class Crypt {

    private static final String TRANSFORMATION = "AES/ECB/NoPadding";

    /**
     * Reads a hex string as bytes, two digits a byte. It never throws: a character that is not a
     * hex digit reads as 0 and a last odd digit is dropped.
     */
    public static byte[] getAsByteArray(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int high = Math.max(0, Character.digit(hex.charAt(2 * i), 16));
            int low = Math.max(0, Character.digit(hex.charAt(2 * i + 1), 16));
            data[i] = (byte) ((high << 4) | low);
        }
        return data;
    }

    public static byte[] encryptData(byte[] data, SecretKeySpec key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    public static byte[] decryptData(byte[] data, SecretKeySpec key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(data);
    }
}
