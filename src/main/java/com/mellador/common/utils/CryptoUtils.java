/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding under one fixed key,
 * carried as Base64 without line breaks; decrypt reverses encrypt.
 */
package com.mellador.common.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

/**
 * AES of the stored identity, as Base64 text.
 */
public class CryptoUtils {
    private static final SecretKeySpec KEY = new SecretKeySpec("mellador.common!".getBytes(StandardCharsets.UTF_8), "AES");

    /**
     * SneakyThrows lets checked cipher exceptions escape unchecked, so bad Base64 or padding in
     * decrypt surfaces as a runtime exception.
     */
    @SneakyThrows
    public static String encrypt(String plain) {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KEY);
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    @SneakyThrows
    public static String decrypt(String encrypted) {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, KEY);
        return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }
}
