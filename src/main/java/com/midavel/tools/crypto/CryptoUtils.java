/*
 * Turns a password into a 32-byte AES key with SHA-256, builds a cipher for that key in the chosen
 * direction, and runs a whole byte array through it. Callers create the key, then the cipher, then
 * call crypt.
 */
package com.midavel.tools.crypto;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256: the key is the SHA-256 digest of the password.
 */
public class CryptoUtils {

    private static final String AES = "AES";
    private static final String AES_TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public enum CipherMode {
        ENCRYPT(Cipher.ENCRYPT_MODE),
        DECRYPT(Cipher.DECRYPT_MODE);

        final int mode;

        CipherMode(int mode) {
            this.mode = mode;
        }
    }

    public static SecretKeySpec createSecretKeySpecAES256(String password) {
        try {
            // The digest is 32 bytes whatever the password length, hence an AES-256 key; a null
            // password throws NullPointerException.
            final byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(key, AES);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Cipher createCipherAES256(CipherMode mode, SecretKeySpec key) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        final Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        cipher.init(mode.mode, key);
        return cipher;
    }

    public static byte[] crypt(Cipher cipher, byte[] data) throws BadPaddingException, IllegalBlockSizeException {
        // doFinal processes the whole array and resets the cipher, so one Cipher can serve further
        // crypt calls; bad padding on decrypt raises BadPaddingException.
        return cipher.doFinal(data);
    }
}
