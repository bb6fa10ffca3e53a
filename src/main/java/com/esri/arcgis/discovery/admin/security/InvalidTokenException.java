/*
 * Signals a token that is not valid for the request it came with, built from a message, a cause,
 * or both.
 */
package com.esri.arcgis.discovery.admin.security;

public class InvalidTokenException extends AGSSecurityException {
  private static final long serialVersionUID = 1L;

  public InvalidTokenException(String message) {
    super(message);
  }

  public InvalidTokenException(Throwable cause) {
    super(cause);
  }

  public InvalidTokenException(String message, Throwable cause) {
    super(message, cause);
  }
}
