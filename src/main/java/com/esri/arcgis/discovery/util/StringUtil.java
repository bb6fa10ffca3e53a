package com.esri.arcgis.discovery.util;

import java.util.Locale;

/**
 * String helpers.
 */
public class StringUtil {

  /** Mode of {@link #normalize(String, int)}: upper case. */
  public static final int UPPER = 1;

  /**
   * @param mode {@link #UPPER}, or any other value to only trim
   * @return the text trimmed, and upper-cased for {@link #UPPER}; null for null
   */
  public static String normalize(String s, int mode) {
    if (s == null) {
      return null;
    }
    // Locale.ROOT keeps upper-casing independent of the default locale, such as the Turkish dotted
    // i.
    return mode == UPPER ? s.trim().toUpperCase(Locale.ROOT) : s.trim();
  }
}
