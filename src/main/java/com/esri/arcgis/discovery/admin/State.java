package com.esri.arcgis.discovery.admin;

/**
 * The state of a machine, cluster, service or platform service.
 */
public enum State {
  /**
   * Constant names are written and read back as text, as in Cluster's configuredState.
   */
  STARTING, STARTED, STOPPING, STOPPED, UNKNOWN
}
