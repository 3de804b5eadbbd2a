/*
 * Encrypts and decrypts short strings with AES in CBC mode and PKCS5 padding under one fixed key.
 * encrypt draws a fresh random IV on every call, so equal inputs give different output, and
 * decrypt takes the IV back from the first 16 decoded bytes.
 */
package org.chromium.shieldutils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES for the id and key files: Base64 text of a random IV followed by the cipher text. */
public class AESUtilities {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * AES accepts keys of 16, 24 or 32 bytes, and this text is 16 UTF-8 bytes, so the cipher is
     * AES-128.
     */
    private static final SecretKeySpec KEY =
            new SecretKeySpec("shield.idseal.16".getBytes(StandardCharsets.UTF_8), "AES");
    private static final int IV_LENGTH = 16;

    public static String encrypt(String plain) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // copyOf leaves the IV at the front with room after it, and arraycopy fills that room with
        // the cipher text. A 5-character input pads to 16 cipher bytes, giving 32 bytes and 44
        // Base64 characters.
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String encoded) throws Exception {
        byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Fewer than 16 decoded bytes make the IV spec throw, and a bad tail makes doFinal throw;
        // both pass to the caller as Exception.
        cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
