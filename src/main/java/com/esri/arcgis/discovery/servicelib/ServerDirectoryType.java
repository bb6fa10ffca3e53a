package com.esri.arcgis.discovery.servicelib;

/**
 * The kinds of server directory a service uses.
 */
public enum ServerDirectoryType {
  /** Where the job registries of services are kept. */
  JOBREGISTRY
}
