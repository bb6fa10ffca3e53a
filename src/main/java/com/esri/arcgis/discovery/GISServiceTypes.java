package com.esri.arcgis.discovery;

/**
 * Names of the GIS service and extension types that the server code refers to; each name equals the
 * type name in the type registry.
 */
public enum GISServiceTypes {
  /**
   * Each constant's name is the registry's type name itself, so renaming a constant changes the
   * type it stands for.
   */
  GeoDataServer, GeometryServer, MapServer, FeatureServer
}
