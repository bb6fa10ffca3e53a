package com.esri.arcgis.discovery.admin.security;

/**
 * An issued token and its expiration time.
 */
public class Token {

  private final String token;
  private final String expires;

  /**
   * @param token the encrypted token
   * @param expires its expiration time, in milliseconds since the epoch
   */
  public Token(String token, String expires) {
    this.token = token;
    this.expires = expires;
  }

  /** @return the encrypted token */
  public String getToken() {
    return token;
  }

  /** @return the expiration time, in milliseconds since the epoch */
  public String getExpires() {
    return expires;
  }
}
