package com.esri.arcgis.discovery.security;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts text with AES-GCM under a key made from a string (its SHA-256 hash). The
 * encrypted text is a random nonce and the sealed text, as hex digits, so that it can travel in URLs,
 * forms and cookies. Text that was not encrypted under the same key fails to decrypt with a
 * {@link SecurityException}.
 */
public class AESCryptographer {

  private static final String CHARSET = "UTF-8";
  /**
   * 12 bytes is the usual GCM nonce size. A fresh random nonce per call matters because repeating
   * one under the same key breaks GCM.
   */
  private static final int NONCE_LENGTH = 12;
  private static final SecureRandom RANDOM = new SecureRandom();

  private final SecretKeySpec key;

  /**
   * @param key the string the key is made from
   */
  public AESCryptographer(String key) {
    // SHA-256 yields 32 bytes, so the key is AES-256.
    this.key = new SecretKeySpec(HexFormat.of().parseHex(HashUtil.getSHAHash(key)), "AES");
  }

  /**
   * @param text the text to encrypt
   * @return the encrypted text
   */
  public String encrypt(String text) throws UnsupportedEncodingException {
    byte[] nonce = new byte[NONCE_LENGTH];
    RANDOM.nextBytes(nonce);
    byte[] plain = text.getBytes(CHARSET);
    try {
      Cipher cipher = cipher(Cipher.ENCRYPT_MODE, nonce);
      // Layout is nonce, ciphertext, then a 16-byte tag. For example, 5 bytes of text give 12+5+16
      // = 33 bytes, or 66 hex digits.
      byte[] data = Arrays.copyOf(nonce, NONCE_LENGTH + cipher.getOutputSize(plain.length));
      cipher.doFinal(plain, 0, plain.length, data, NONCE_LENGTH);
      return HexFormat.of().formatHex(data);
    } catch (GeneralSecurityException e) {
      throw new SecurityException(e);
    }
  }

  /**
   * @param text text encrypted by {@link #encrypt(String)} under the same key
   * @return the decrypted text
   * @throws SecurityException if the text was not encrypted under this key
   */
  public String decrypt(String text) throws UnsupportedEncodingException {
    byte[] data;
    try {
      data = HexFormat.of().parseHex(text);
      // Bad hex, input shorter than the nonce and a tag mismatch all end in SecurityException.
      data = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, NONCE_LENGTH)).doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
    } catch (GeneralSecurityException | RuntimeException e) {
      throw new SecurityException(e);
    }
    return new String(data, CHARSET);
  }

  private Cipher cipher(int mode, byte[] nonce) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // 128 is the tag length in bits.
    cipher.init(mode, key, new GCMParameterSpec(128, nonce));
    return cipher;
  }
}
