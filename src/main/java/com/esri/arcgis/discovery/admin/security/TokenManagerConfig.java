package com.esri.arcgis.discovery.admin.security;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The configuration of the site's token manager: the properties it is initialized with, among them
 * the shared key that tokens are encrypted with.
 */
public class TokenManagerConfig implements Serializable {
  private static final long serialVersionUID = 1L;

  /** The property holding the shared key. */
  public static final String SHARED_KEY = "sharedKey";

  private final HashMap<String, String> properties = new HashMap<String, String>();

  /** A configuration with the given shared key. */
  public TokenManagerConfig(String sharedKey) {
    // The key is stored under SHARED_KEY. A null key is kept as a null value, which HashMap
    // permits.
    properties.put(SHARED_KEY, sharedKey);
  }

  /** @return the properties the token manager is initialized with (the map itself) */
  public Map<String, String> getProperties() {
    // This returns the live map, so any change a caller makes alters this configuration.
    return properties;
  }
}
