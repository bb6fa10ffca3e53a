package com.esri.arcgis.discovery.admin.security;

/**
 * The kind of a user or role store: the site's own, or a custom provider named by its class.
 */
public enum IdentityStoreType {
  /**
   * Constant names may be matched as text elsewhere, so renaming one can change behaviour.
   */
  BUILTIN, CUSTOM
}
