/*
 * Encrypts and decrypts byte arrays with AES in CTR mode without padding, using one key per
 * instance. Each call builds a fresh Cipher, so the output is the same length as the input.
 * Decrypt undoes encrypt because both start the counter from the same bytes.
 */
package com.evtania.office.examples.provider;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    private static final String ALGORITHM = "AES/CTR/NoPadding";
    private static final String ALGORITHM_KEY = "AES";
    /**
     * The caller's array is held as passed, not copied. It must be exactly 16 bytes, since AES
     * also takes it as the CTR IV.
     */
    private byte[] key;

    public CryptoUtils(byte[] key) {
        this.key = key;
    }

    public byte[] encrypt(byte[] data) throws Exception {
        SecretKeySpec keySpec = new SecretKeySpec(key, ALGORITHM_KEY);
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        // the key bytes double as the counter IV
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(key));
        return cipher.doFinal(data);
    }

    public byte[] decrypt(byte[] data) throws Exception {
        SecretKeySpec keySpec = new SecretKeySpec(key, ALGORITHM_KEY);
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(key));
        return cipher.doFinal(data);
    }

}
