package com.esri.arcgis.discovery.servicelib;

/**
 * A service did not start within its startup time.
 */
public class AGSStartupTimeoutException extends AGSException {

  private static final long serialVersionUID = 1L;

  /** @param message the description of the error */
  public AGSStartupTimeoutException(String message) {
    // Unlike a usage timeout, this is not an AGSActivationException; catch AGSException to get
    // both.
    super(message);
  }
}
