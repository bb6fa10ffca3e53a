package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.kml.KmlContentManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.metric.MetricManager;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.TokenManagerConfig;
import com.esri.arcgis.discovery.admin.services.ExtensionManager;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.LicenseManager;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServicesManager;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Paths;
import java.util.UUID;

/**
 * The start of the site's administration on this machine. It opens the site's configuration store named
 * by the connection file in the etc directory (writing the default connection when there is none), gives
 * a fresh store the site's keys and server directories, and hands out the resource managers, each
 * initialized with the store.
 */
public class SiteManager {

  /** Longest wait for a lock of the configuration store, in milliseconds. */
  public static long _maxLockWaitTime = Long.parseLong(AdminProperties.get("LOCK_WAIT_TIMEOUT")) * 60000L;

  /** Leftover flags that callers read; never set. */
  public static boolean abortFlag, toggleFlag, flowToggle, trackingEnabled, stateFlag, enabled, interruptRequested,
      siteFlag;

  /**
   * Guarded by the class lock; set only after open() succeeds, so a failed open leaves it null and
   * the next call tries again.
   */
  private static SiteManager instance;

  private final ConfigStore configStore;
  /**
   * These managers are built with each instance; the others are process-wide singletons that each
   * open() initializes again.
   */
  private final SystemManager systemManager = new SystemManager();
  private final DataspaceManager dataspaceManager = new DataspaceManager();
  private final ExtensionManager extensionManager = new ExtensionManager();
  private final SiteSecurityManager securityManager = new SiteSecurityManager();
  private final ServiceManager serviceManager = new ServiceManager();

  private SiteManager(ConfigStore configStore) {
    this.configStore = configStore;
  }

  /**
   * @return the site manager of this machine, opening the site on first use
   * @throws AdminException if the configuration store cannot be opened or set up
   */
  public static synchronized SiteManager getInstance() throws AdminException {
    // The whole check-and-create holds the class lock, so concurrent first callers open the site
    // only once.
    if (instance == null) {
      SiteManager siteManager;
      try {
        // With no connection file, the default connection is written first.
        if (!ConfigStoreFactory.isConnected())
          ConfigStoreFactory.createDefaultConnection();
        siteManager = new SiteManager(ConfigStoreFactory.getConfigStore());
      } catch (AdminException e) {
        throw e;
      } catch (Exception e) {
        throw new AdminException(e);
      }
      // The site is opened before the instance is published, so no caller gets a half-opened
      // manager.
      siteManager.open();
      instance = siteManager;
    }
    return instance;
  }

  // Checks the store's format, stamps a fresh store (the site key last) and initializes the managers
  private void open() throws AdminException {
    // A store without a site key counts as new; because the key is written last, a setup that
    // fails midway is treated as new again.
    boolean fresh = !configStore.siteKeyExists();
    if (fresh) {
      // A new store is stamped with the current format version; an existing one is checked against
      // it instead.
      configStore.updateConfigStoreVersion();
      configStore.putSitePassword(randomKey());
    } else
      configStore.checkConfigStoreVersion(configStore.getConfigStoreConnection());
    // All managers are initialized before the defaults below are written, so on a new store they
    // start without token, security or log configuration.
    systemManager.initialize(configStore, this);
    AsyncJobsManager.getInstance().initialize(configStore, this);
    dataspaceManager.initialize(configStore, this);
    KmlContentManager.getInstance().initialize(configStore);
    extensionManager.initialize(configStore, this);
    securityManager.initialize(configStore, this);
    ServerMachineManager.getInstance().initialize(configStore, this);
    ClusterManager.getInstance().initialize(configStore, this);
    serviceManager.initialize(configStore, this);
    PlatformServicesManager.getInstance().initialize(configStore, this);
    MetricManager.getInstance().initialize(configStore, this);
    if (!fresh)
      return;
    // Only a new store gets here: token key, HTTP_AND_HTTPS security, default log settings, then
    // the server directories.
    configStore.putTokenManagerConfig(new TokenManagerConfig(randomKey()));
    configStore.putSecurityConfig(new SecurityConfig("HTTP_AND_HTTPS"));
    configStore.putLogConfig(LogConfig.defaultLogConfig(PathFinder.getDefaultLogHomeDir(), PathFinder.getDefaultStatsDir()));
    for (ServerDirectoryType type : ServerDirectoryType.values()) {
      // For example, a type named X gives the name arcgisx, the path
      // <home>/usr/directories/arcgisx and the URL /rest/directories/arcgisx.
      String name = "arcgis" + type.name().toLowerCase();
      String path = Paths.get(PathFinder.getArcGISHomeDir(), "usr", "directories", name).toString();
      systemManager.registerDirectory(new ServerDirectory(name, path, "/rest/directories/" + name, type));
    }
    // Written last; its presence marks the store as fully set up.
    configStore.putSiteKey(randomKey());
  }

  private static String randomKey() {
    // A random UUID without hyphens: 32 hexadecimal characters.
    return UUID.randomUUID().toString().replace("-", "");
  }

  /**
   * Takes this machine out of its site: deletes the connection file; the next {@link #getInstance()}
   * opens the site anew.
   * @throws AdminException if the connection file cannot be deleted
   */
  public void disconnectFromSite() throws AdminException {
    // The singleton is cleared only if it is still this one, so a newer instance is kept.
    synchronized (SiteManager.class) {
      if (instance == this)
        instance = null;
    }
    try {
      // If deletion fails after the instance has been cleared, the next getInstance() opens the
      // site again with the old file.
      ConfigStoreFactory.deleteConfigStoreConnection();
    } catch (Exception e) {
      throw new AdminException(e);
    }
  }

  /**
   * Joins this machine to the site whose configuration store the connection names: it becomes the connection
   * file, and the site is opened with it.
   * @throws AdminException if the store cannot be reached or opened
   */
  public void updateConfigStoreConnLocal(ConfigStoreConnection connection) throws AdminException {
    try {
      // Validation comes before anything changes, so a store that fails it leaves the current site
      // connected.
      ConfigStoreFactory.validate(connection);
      disconnectFromSite();
      ConfigStoreFactory.writeConfigStoreConnection(connection);
    } catch (AdminException e) {
      throw e;
    } catch (Exception e) {
      throw new AdminException(e);
    }
    // Opens the new site at once, so any failure reaches this caller.
    getInstance();
  }

  /**
   * @return whether this machine is connected to a site whose store holds a site key
   */
  public boolean isSiteConfigured() throws AdminException {
    // Needs both a connection file and a site key; when not connected, the store is not asked.
    return ConfigStoreFactory.isConnected() && configStore.siteKeyExists();
  }

  /**
   * @return the site's configuration store
   */
  public ConfigStore getConfigStore() {
    return configStore;
  }

  /**
   * @return the manager of the server directories and system properties
   */
  public SystemManager getSystemManager() {
    return systemManager;
  }

  /**
   * @return the manager of the extensions registered with the site
   */
  public ExtensionManager getExtensionManager() {
    return extensionManager;
  }

  /**
   * @return the manager of asynchronous jobs
   */
  public AsyncJobsManager getAsyncJobsManager() {
    return AsyncJobsManager.getInstance();
  }

  /**
   * @return the manager of the registered data items
   */
  public DataspaceManager getDataspaceManager() {
    return dataspaceManager;
  }

  /**
   * @return the manager of the site's security configuration
   */
  public SiteSecurityManager getSecurityManager() {
    return securityManager;
  }

  /**
   * @return the manager of the server's licence
   */
  public LicenseManager getLicenseManger() {
    return LicenseManager.getInstance();
  }

  /**
   * @return the manager of the site's machines
   */
  public ServerMachineManager getServerMachineManager() {
    return ServerMachineManager.getInstance();
  }

  /**
   * @return the manager of the site's clusters
   */
  public ClusterManager getClusterManager() {
    return ClusterManager.getInstance();
  }

  /**
   * @return the manager of the site's folders and services
   */
  public ServiceManager getServiceManager() {
    return serviceManager;
  }

  /**
   * @return the manager of the platform services
   */
  public PlatformServicesManager getPlatformServicesManager() {
    return PlatformServicesManager.getInstance();
  }
}
