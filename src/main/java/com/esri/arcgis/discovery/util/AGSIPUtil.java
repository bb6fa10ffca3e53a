package com.esri.arcgis.discovery.util;

import java.util.Locale;

/**
 * This machine's name in the site.
 */
public class AGSIPUtil {

  /** System property that names this machine (upper-cased); unset, the name comes from the host name. */
  private static final String MACHINE_NAME = "MACHINE_NAME";

  /**
   * @return the machine name, upper case: the <code>MACHINE_NAME</code> system property when set, else the
   *         local host's canonical name; where that is <code>localhost...</code> (refused as a machine
   *         name), the plain host name
   */
  public static String getFQLocalHost() {
    String name = System.getProperty(MACHINE_NAME);
    // A blank property counts as unset.
    if (name == null || name.trim().isEmpty()) {
      name = IPUtil.getFQLocalHost();
      // The check ignores case, and Locale.ROOT keeps the case mapping independent of the default
      // locale.
      if (name.toLowerCase(Locale.ROOT).startsWith("localhost")) {
        name = IPUtil.getLocalHost();
      }
    }
    // A name taken from the property is trimmed and upper-cased too.
    return name.trim().toUpperCase(Locale.ROOT);
  }

  /** @return whether the name or address resolves */
  public static boolean isValidHost(String host) {
    return IPUtil.isValidHost(host);
  }
}
