package com.esri.arcgis.discovery.admin;

import java.util.HashMap;
import java.util.Map;

/**
 * The context of one administrative operation: options that the caller of the operation sets for the
 * code it runs, carried along to the threads that work for the operation.
 */
public class AdminOperationContext {

  /**
   * Guarded by this object's monitor because the threads of one operation may share the context;
   * setting a name again replaces its value.
   */
  private final Map<String, String> options = new HashMap<String, String>();

  /**
   * Sets an option of the operation.
   * @param name the option's name
   * @param value its value
   */
  public synchronized void setOption(String name, String value) {
    options.put(name, value);
  }
}
