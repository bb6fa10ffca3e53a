package com.esri.arcgis.discovery.admin.security;

import java.io.Serializable;

/**
 * A role of an identity store.
 */
public class Role implements Serializable {
  /**
   * The fixed serialVersionUID keeps serialized roles readable even after the class is recompiled.
   */
  private static final long serialVersionUID = 1L;
}
