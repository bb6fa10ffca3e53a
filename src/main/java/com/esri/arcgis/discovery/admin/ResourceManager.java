package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * A manager of one kind of the site's resources, initialized by the {@link SiteManager} with the site's
 * configuration store.
 */
public interface ResourceManager {

  void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException;

  /**
   * Re-reads state from the given store, which need not be the one passed to initialize.
   */
  void refresh(ConfigStore configStore) throws AdminException;

  void cleanup() throws AdminException;

  /**
   * The no-argument refresh below does nothing unless an implementation overrides it.
   */
  ConfigStore getConfigStore();

  /**
   * Refreshes the manager from its own configuration store.
   */
  default void refresh() throws AdminException {
  }
}
