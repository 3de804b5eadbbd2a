package org.chromium.shieldutils;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utilities {

    private static final byte[] XOR_KEY = "ident12003".getBytes(StandardCharsets.UTF_8);

    public static final UiLooperThread uiLooperThread = new UiLooperThread();

    /** Obfuscates a value for the licence server: XOR with a fixed key, then Base64 text. */
    public static String xor(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= XOR_KEY[i % XOR_KEY.length];
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** Lowercase hex SHA-256 of the two strings joined. */
    public static String sha256(String first, String second) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((first + second).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static class UiLooperThread {
        /** Runs the runnable on the UI (main) looper. */
        public void postRunnable(Runnable runnable) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
