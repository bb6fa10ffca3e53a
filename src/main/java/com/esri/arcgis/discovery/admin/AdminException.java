package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * An error of a site administration operation. The message is the text of a log code or a plain text;
 * the cause is kept.
 */
public class AdminException extends Exception {
  private static final long serialVersionUID = 1L;

  public AdminException(LogCode logCode) {
    // A null log code throws NullPointerException before the superclass constructor runs.
    super(logCode.message());
  }

  public AdminException(LogCode logCode, Throwable cause) {
    super(logCode.message(), cause);
  }

  public AdminException(String message) {
    super(message);
  }

  public AdminException(String message, Throwable cause) {
    super(message, cause);
  }

  public AdminException(Throwable cause) {
    // The message is taken from the cause, so a null cause throws NullPointerException here.
    super(cause.getLocalizedMessage(), cause);
  }
}
