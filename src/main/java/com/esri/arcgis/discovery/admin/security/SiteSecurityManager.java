package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * Hands out the site's security configuration, as its configuration store holds it.
 */
public class SiteSecurityManager implements ResourceManager {

  private ConfigStore configStore;

  @Override
  public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException {
    this.configStore = configStore;
  }

  @Override
  public void refresh(ConfigStore configStore) throws AdminException {
    // Refreshing only swaps the store reference; the next read then goes to the new store.
    this.configStore = configStore;
  }

  @Override
  public void cleanup() throws AdminException {
  }

  @Override
  public ConfigStore getConfigStore() {
    return configStore;
  }

  /**
   * @return the site's security configuration
   * @throws AdminException if the store cannot be read
   */
  public SecurityConfig getSecurityConfig() throws AdminException {
    // The configuration is read from the store on every call. It throws NullPointerException until
    // initialize or refresh has set a store.
    return configStore.getSecurityConfig();
  }
}
