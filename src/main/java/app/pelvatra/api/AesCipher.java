/*
 * Encrypts a string with AES in CBC mode and returns Base64 text that carries the random IV in
 * front of the cipher text.
 */
package app.pelvatra.api;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC encryption of stored sign-in values; the random IV is kept in front of the cipher text.
 */
public abstract class AesCipher {
    private static final String KEY_SEED = "com.pelvatra.android.signin";

    public static String encrypt(String plain) throws Exception {
        // SHA-256 of the seed gives 32 bytes, so the key is AES-256 and is the same on every call.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));

        // Output is the 16 IV bytes followed by the padded cipher text; for example, a 5-byte
        // input pads to 16, giving 32 bytes before Base64.
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }
}
