/*
 * Stand-in for ArcObjects' com.esri.arcgis.system.PropertySet (a native COM object): a map of named values.
 */
package com.esri.arcgis.system;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class PropertySet implements IPropertySet, Serializable {

  private static final long serialVersionUID = 1L;

  private final Map<String, Object> properties = new LinkedHashMap<>();

  @Override
  public void setProperty(String name, Object value) {
    properties.put(name, value);
  }

  @Override
  public Object getProperty(String name) {
    return properties.get(name);
  }

  @Override
  public void removeProperty(String name) {
    properties.remove(name);
  }

  @Override
  public void getAllProperties(Object[] names, Object[] values) {
    names[0] = properties.keySet().toArray();
    values[0] = properties.values().toArray();
  }
}
