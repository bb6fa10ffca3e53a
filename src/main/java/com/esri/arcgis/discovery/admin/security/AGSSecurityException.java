/*
 * Checked exception for security failures; each constructor derives its message from text, a
 * cause, or a log code.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.logging.LogCode;

public class AGSSecurityException extends Exception {
  private static final long serialVersionUID = 1L;

  public AGSSecurityException(String message) {
    super(message);
  }
  
  public AGSSecurityException(Throwable cause) {
    super(cause.getLocalizedMessage(), cause);
  }
  
  public AGSSecurityException(String message, Throwable cause) {
    super(message, cause);
  }

  public AGSSecurityException(LogCode logCode, Throwable cause) {
    // Log text and cause message are joined with no separator.
    super(logCode.message() + cause.getLocalizedMessage(), cause);
  }
}
