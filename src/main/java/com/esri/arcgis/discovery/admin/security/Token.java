package com.esri.arcgis.discovery.admin.security;

/**
 * An issued token.
 */
public class Token {

  /**
   * AGSTokenManager builds this from the encrypted payload.
   */
  private final String token;

  /**
   * @param token the encrypted token
   * @param expires its expiration time, in milliseconds since the epoch
   */
  public Token(String token, String expires) {
    this.token = token;
  }

  /** @return the encrypted token */
  public String getToken() {
    return token;
  }
}
