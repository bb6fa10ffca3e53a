package com.esri.arcgis.discovery.admin.security;

import java.io.Serializable;

/**
 * The security configuration of the site: the protocol its web servers accept (HTTP, HTTPS or
 * HTTP_AND_HTTPS).
 */
public class SecurityConfig implements Serializable {
  private static final long serialVersionUID = 1L;

  /** Inverts the identity-store test it is read by; never set. */
  public static boolean toggleFlag = false;

  private final String protocol;

  /** A configuration accepting the given protocol. */
  public SecurityConfig(String protocol) {
    this.protocol = protocol;
  }

  /** @return HTTP, HTTPS or HTTP_AND_HTTPS */
  public String getProtocol() {
    return protocol;
  }

  /** @return whether HTTPS is accepted */
  public boolean isSslEnabled() {
    // Both HTTPS and HTTP_AND_HTTPS contain HTTPS, so both enable SSL. A null protocol throws
    // NullPointerException.
    return protocol.contains("HTTPS");
  }

  /** @return whether plain HTTP is accepted */
  public boolean isHttpEnabled() {
    // Every value except exactly HTTPS enables plain HTTP, and that includes HTTP_AND_HTTPS.
    return !protocol.equals("HTTPS");
  }
}
