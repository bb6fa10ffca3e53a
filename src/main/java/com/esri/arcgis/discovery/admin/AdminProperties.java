package com.esri.arcgis.discovery.admin;

import java.io.InputStream;
import java.util.Properties;

/**
 * The administrator's settings: keys and defaults in <code>admin.properties</code>; a system property of
 * the same name overrides the default.
 */
public class AdminProperties {

  private static final Properties defaults = new Properties();

  static {
    // A missing resource gives a null stream and load then throws, so class initialization fails
    // and later uses raise NoClassDefFoundError.
    try (InputStream in = AdminProperties.class.getResourceAsStream("/admin.properties")) {
      defaults.load(in);
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * @param key the name of the setting
   * @return its value, null when the setting is unknown
   */
  public static String get(String key) {
    // A system property wins over the file's default; with neither present the result is null.
    return System.getProperty(key, defaults.getProperty(key));
  }
}
