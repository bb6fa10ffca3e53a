package com.esri.arcgis.discovery.admin.security;

/**
 * The privilege a role holds on the site.
 */
public enum Privilege {
  ADMINISTER, PUBLISH, ACCESS
}
