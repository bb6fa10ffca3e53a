package com.esri.arcgis.discovery.servicelib;

/**
 * The product that runs the server objects.
 */
public enum EsriProductCode {
  /**
   * The only product code; LocalServerContext and LocalConfigFactory both start with it as their
   * default.
   */
  SERVER
}
