package com.esri.arcgis.discovery.util;

/**
 * Builds the fully qualified names of services: <code>folder/name.Type</code>, or <code>name.Type</code>
 * for the root folder (null, "" or "/").
 */
public class ServiceNameBuilder {

  /**
   * @return <code>folder/name.Type</code>, or <code>folder/name</code> when the type is null
   */
  public static String buildFQServiceName(String folder, String name, String type) {
    // Example: ("Maps", "Roads", "MapServer") gives "Maps/Roads.MapServer"; (null, "Roads", null)
    // gives "Roads".
    boolean root = folder == null || folder.isEmpty() || folder.equals("/");
    return (root ? "" : folder + "/") + name + (type == null ? "" : "." + type);
  }

  /**
   * @return the classic name <code>folder/name.Type</code>, used for service loggers and URLs
   */
  public static String buildClassicFQServiceName(String folder, String name, String type) {
    // The result is the same as buildFQServiceName.
    return buildFQServiceName(folder, name, type);
  }
}
