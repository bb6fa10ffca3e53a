package com.esri.arcgis.discovery.util;

/**
 * Operating-system checks.
 */
public class OSUtil {

  /** @return whether this JVM runs on Windows */
  public static boolean isWindows() {
    // Case-sensitive prefix match, which covers names such as "Windows 10".
    return System.getProperty("os.name").startsWith("Windows");
  }
}
