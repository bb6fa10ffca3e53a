package com.esri.arcgis.discovery.servicelib;

/**
 * Where a server context keeps its objects.
 */
public enum ServerContextType {
  /** In a JVM of its own, reached over RMI. */
  HIGH_ISOLATION,
  /** In the calling JVM. */
  LOW_ISOLATION
}
