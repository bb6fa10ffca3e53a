package com.esri.arcgis.discovery.admin.services.startup;

/**
 * The outcome of starting a service's instances on a machine.
 */
public enum ServiceStartupState {
  /**
   * Reordering these constants changes their ordinal() values and their compareTo order.
   */
  TIMEOUT, STARTED, STARTED_WITH_ERRORS, FAILED, CANCELED, UNKNOWN
}
