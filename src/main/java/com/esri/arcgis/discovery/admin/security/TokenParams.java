package com.esri.arcgis.discovery.admin.security;

/**
 * What a token is issued for, or what a validated token holds: the user, the expiration (minutes from now
 * when issuing, milliseconds since the epoch once validated), additional information, and the client the
 * token is bound to (a client kind and its id, e.g. a referer or an IP address).
 */
public class TokenParams {

  private String username;
  /**
   * validateToken never sets this, so it stays null on validated tokens.
   */
  private String client;
  /**
   * After validation this holds the id with its client-kind prefix, exactly as stored in the
   * token.
   */
  private String id;
  private String expires;
  private String info;
  private String token;

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getClient() {
    return client;
  }

  public void setClient(String client) {
    this.client = client;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getExpires() {
    return expires;
  }

  public void setExpires(String expires) {
    // Minutes when issuing and milliseconds since the epoch after validation; the unit depends on
    // direction.
    this.expires = expires;
  }

  public String getInfo() {
    return info;
  }

  public void setInfo(String info) {
    this.info = info;
  }

  /** @param token the decrypted token */
  public void setToken(String token) {
    // There is no getter, so the decrypted token can only be written here.
    this.token = token;
  }
}
