package com.esri.arcgis.discovery.servicelib;

/**
 * A server context refused an object: it is disabled, or it was initialised or named twice.
 */
public class AGSCapacityException extends AGSException {

  private static final long serialVersionUID = 1L;

  /** @param message the description of the error */
  public AGSCapacityException(String message) {
    // This is an AGSException, so handlers of AGSException receive it as well.
    super(message);
  }
}
