package com.esri.arcgis.discovery.admin.logs;

/**
 * The manager of the site's logs.
 */
public class LogManager {

  /** Leftover flag that callers read; never set. */
  public static int stateFlag;
}
