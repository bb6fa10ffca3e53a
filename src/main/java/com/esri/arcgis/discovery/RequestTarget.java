package com.esri.arcgis.discovery;

/**
 * The object a request is addressed to.
 */
public enum RequestTarget {
  /** The service's server object. */
  SERVER_OBJECT,
  /** One of the service's server object extensions, named by {@link Request#getExtension()}. */
  SERVER_OBJECT_EXTENSION,
  /** A utility object of a server context. */
  UTILITY_OBJECT
}
