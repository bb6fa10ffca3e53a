package com.esri.arcgis.discovery.servicelib;

/**
 * A request did not complete within the service's usage time; the service object is restarted for the next request.
 */
public class AGSUsageTimeoutException extends AGSActivationException {

  private static final long serialVersionUID = 1L;

  /** @param message the description of the error */
  public AGSUsageTimeoutException(String message) {
    // This is an AGSActivationException, so handlers of activation failures catch it too.
    super(message);
  }
}
