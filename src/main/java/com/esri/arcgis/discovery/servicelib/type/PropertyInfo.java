package com.esri.arcgis.discovery.servicelib.type;

import java.io.Serializable;

/**
 * A property that objects of a type have, with its default value.
 */
public class PropertyInfo implements Serializable {

  /**
   * Fixed so serialized forms stay compatible while the fields are unchanged.
   */
  private static final long serialVersionUID = 1L;

  /** The property's name. */
  public String name;

  /** The property's default value, or null. */
  public String defaultValue;

  /**
   * @param name the property's name
   * @param defaultValue the property's default value, or null
   */
  public PropertyInfo(String name, String defaultValue) {
    // No checks are made; both values may be null and stay publicly writable.
    this.name = name;
    this.defaultValue = defaultValue;
  }
}
