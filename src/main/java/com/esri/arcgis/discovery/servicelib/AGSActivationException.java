package com.esri.arcgis.discovery.servicelib;

/**
 * A server object or extension could not be activated.
 */
public class AGSActivationException extends AGSException {

  private static final long serialVersionUID = 1L;

  /** @param message the description of the error */
  public AGSActivationException(String message) {
    // This is also the base of AGSUsageTimeoutException, so catching this type catches usage
    // timeouts too.
    super(message);
  }
}
