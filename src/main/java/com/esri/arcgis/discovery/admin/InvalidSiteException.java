package com.esri.arcgis.discovery.admin;

/**
 * Thrown when this machine's site cannot be found, e.g. when its configuration store connection file is missing.
 */
public class InvalidSiteException extends AdminException {
  private static final long serialVersionUID = 1L;

  /**
   * Lets callers tell a missing site apart from other administration errors.
   */
  public InvalidSiteException(String message, Throwable cause) {
    super(message, cause);
  }
}
