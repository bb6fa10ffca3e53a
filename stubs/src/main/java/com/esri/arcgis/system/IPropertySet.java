/*
 * Stand-in for ArcObjects' com.esri.arcgis.system.IPropertySet (the native COM bridge's property set):
 * the members the service library calls.
 */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;

public interface IPropertySet {

  /** Sets a property. */
  void setProperty(String name, Object value) throws IOException, AutomationException;

  /** @return a property's value, or null */
  Object getProperty(String name) throws IOException, AutomationException;

  /** Removes a property. */
  void removeProperty(String name) throws IOException, AutomationException;

  /**
   * Gives every property.
   * @param names receives the names as an Object[] in its first element
   * @param values receives the values as an Object[] in its first element
   */
  void getAllProperties(Object[] names, Object[] values) throws IOException, AutomationException;
}
