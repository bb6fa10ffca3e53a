package com.esri.arcgis.discovery.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Hashes of text.
 */
public class HashUtil {

  /**
   * @param text the text to hash
   * @return the SHA-256 hash of the text's UTF-8 bytes, as hex digits
   */
  public static String getSHAHash(String text) {
    try {
      // The result is 64 lowercase hex digits. Hashing the UTF-8 bytes gives the same hash
      // whatever the platform charset.
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new SecurityException(e);
    }
  }
}
