/*
 * Signals an expired token as an InvalidTokenException subtype, passing each argument straight to
 * the matching superclass constructor.
 */
package com.esri.arcgis.discovery.admin.security;

public class ExpiredTokenException extends InvalidTokenException {

  public ExpiredTokenException(String expiredToken) {
    super(expiredToken);
  }

  public ExpiredTokenException(Throwable cause) {
    super(cause);
  }
  
  public ExpiredTokenException(String expiredToken, Throwable cause) {
    super(expiredToken, cause);
  }
}
