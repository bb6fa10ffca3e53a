package com.esri.arcgis.discovery.security;

/**
 * Protects secrets kept at rest (keys and passwords in configurations) under the product's own key.
 * Text that it did not encrypt fails to decrypt with a {@link SecurityException}.
 */
public class Cryptographer extends AESCryptographer {

  private static final String PRODUCT_KEY = "com.esri.arcgis.discovery.security.Cryptographer";

  public Cryptographer() {
    // Every instance uses the same key, so text encrypted by one decrypts with any other.
    super(PRODUCT_KEY);
  }
}
