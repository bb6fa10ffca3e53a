package com.esri.arcgis.discovery.servicelib;

/**
 * An error raised by a server context or one of its objects.
 */
public class AGSException extends Exception {

  private static final long serialVersionUID = 1L;

  /** Leftover flag; stays 0. */
  public static int b;

  /** @param message the description of the error */
  public AGSException(String message) {
    super(message);
  }

  /** @param cause the error that caused this one */
  public AGSException(Throwable cause) {
    // The message becomes the cause's toString().
    super(cause);
  }
}
