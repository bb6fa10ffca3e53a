/*
 * Manages the server machines registered with a site: it registers, edits, renames, unregisters,
 * starts, stops and reports on them. Most public operations that take a machine name act directly
 * when the name is this machine. For another machine they build an AdminClient from the stored
 * admin URL and a fresh admin token, then call the matching Local method there. State is shared
 * through the ConfigStore given to initialize or refresh, which holds machine records, machine
 * configs, clusters and per-machine locks. Batch start, stop and status calls run one callable per
 * machine through CallableUtil with a caller-given timeout.
 */
package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SSLManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocol;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataItemFilter;
import com.esri.arcgis.discovery.admin.dataspace.DataItemType;
import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.logs.LogManager;
import com.esri.arcgis.discovery.admin.services.ExtensionManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.AsyncJobCancelledException;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.License;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformService;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServicesManager;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.security.HashUtil;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.discovery.util.ThreadUtil;
import com.esri.arcgis.discovery.util.TomcatUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ServerMachineManager implements ResourceManager
{
  // XOR keys of the encoded string tables
  private static final int[] STRING_KEY = { 87, 27, 93, 63, 6 };
  private static final int[] RESTART_STRING_KEY = { 125, 3, 2, 78, 86 };

  /**
   * Decoded once at class load and read by index throughout the class, so inserting, removing or
   * reordering an entry shifts every later index and changes which property name, message, path or
   * format string each call site receives.
   */
  private static final String[] STRINGS = decodeAll(STRING_KEY,
    "\026K\015`U\022I\013zT\010Z\031rO\031D\010lC\005", "\033T\036tY\000Z\024kY\003R\020zI\002O", "\026K\015`U\022I\013zT\010Z\031rO\031D\010lC\005", "\026K\015`U\022I\013zT\010H\004qE\010R\023kC\005M\034s", "\026K\015`U\022I\013zT\010H\011pV\010O\024rC\030N\011",
    ";t>^j?t.K", "\004~)Ko9|}Kn2;.Fh4s/Ph>a8\037`;z:\037i9;0^e?r3Z&", "\026K\015`U\022I\013zT\010Z\031rO\031D\010lC\005", "\033t:\037u2o)Vh0h}Jv3z)Zbwz;Kc%;)Wcwv<\\n>u8\037q6h}Mc9z0Zby", "\026K\015`U\022I\013zT\010Z\031rO\031D\010lC\005",
    "\036u+^j>\177}Ki<~3", "\021z4Sc3;)P&$o2O&#s8\037v;z)Yi%v}Lc%m4\\c$;2Q&:z>Wo9~}", "\004o2Ov>u:\037r?~}Oj6o;Pt:;.Zt!r>Zuwt3\037k6x5Vh2;", "\036u+^j>\177}Ki<~3", "{;",
    "x~3Kc%k/Vu2_<Kg5z.Zu", "x}4Sc\004s<Mc$", "xz/\\a>hr^b:r3", "?o)Oum4r", "xz/\\a>hr^b:r3",
    "?o)O<x4", "f+s\014", " t/Ta%t(O", "\021z4Sc3;)P&$o<Mrwo5Z&'w<K`8i0\037u2i+Ve2h}Phwv<\\n>u8\037#$", "\004o<Mr>u:\037v;z)Yi%v}Lc%m4\\cw>o\033uwt3\037k6x5Vh2;x\016\"$",
    "f+s\014");

  /**
   * Both ports are read from the web server's configuration when the class loads, and only
   * resolveAdminUrl uses them, to build the two candidate admin URLs.
   */
  private static final int httpPort = TomcatUtil.getHttpPortNumber(PathFinder.getWebServerHomeDir(false));
  private static final int httpsPort = TomcatUtil.getHttpsPortNumber(PathFinder.getWebServerHomeDir(false));
  public static final int WEBSERVER_SHUTDOWN_INTERVAL_SEC = 10;
  public static final int WEBSERVER_POLL_INTERNVAL_SEC = 30;
  public static final String WEBSERVER_POLL_AFTER = "pollAfter";
  private ConfigStore configStore = null;
  /**
   * Instance fields are read when the singleton is built; a missing or non-numeric property makes
   * Long.parseLong throw, which fails the holder's static initialization and with it every later
   * getInstance call.
   */
  private long syncIntervalMs = Long.parseLong(AdminProperties.get(STRINGS[3]));
  private long stopTimeoutSec = Long.parseLong(AdminProperties.get(STRINGS[4]));
  /**
   * The property is multiplied by 60 * 1000, so it is read as minutes: a value of 5 gives a lock
   * wait of 300000 ms, passed to every acquireServerMachineLock call that uses lockWaitMs.
   */
  private long lockWaitMs = Long.parseLong(AdminProperties.get(STRINGS[1])) * 60L * 1000L;
  private String siteUsername = AdminProperties.get(STRINGS[2]);
  /**
   * Stays null until initialize or refresh copies the site password from the store, so app-server
   * calls that pass it must come after one of those.
   */
  private String sitePassword = null;
  private Logger logger = null;

  /**
   * Hostnames that validateHostname refuses, compared case-insensitively; the first encoded entry
   * is the same encoded text as STRINGS[5], which renameServerMachine also checks with a
   * case-sensitive equals.
   */
  private static final List<String> reservedHostnames = Arrays.asList(decodeAll(STRING_KEY, ";t>^j?t.K", "f)j\0216y+s\016"));

  private ServerMachineManager()
  {
    // The admin logger is built from the default log, etc and stats directories when the singleton
    // is first created.
    this.logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
  }

  @Override
  public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException {
    // A null store is rejected here before anything is assigned, so a failed initialize leaves the
    // previous store and password in place.
    Args.checkForNull(new Object[] { configStore });
    this.configStore = configStore;
    // The site password is cached so the app-server calls below can pass it without reading the
    // store each time.
    sitePassword = configStore.getSitePassword();
  }

  @Override
  public void refresh(ConfigStore configStore) throws AdminException {
    // Unlike initialize there is no null check, so a null store fails at getSitePassword with a
    // NullPointerException after the field has already been set to null.
    this.configStore = configStore;
    sitePassword = configStore.getSitePassword();
  }

  @Override
  public void cleanup() throws AdminException
  {
  }

  @Override
  public ConfigStore getConfigStore() {
    return configStore;
  }

  // Holder for the lazily created singleton
  private static class SingletonHolder
  {
    /**
     * The JVM initializes the holder class once, on the first getInstance call, so the constructor
     * and the property reads run at that moment rather than when the outer class loads.
     */
    private static final ServerMachineManager instance = new ServerMachineManager();
  }

  public static ServerMachineManager getInstance(){
    return SingletonHolder.instance;
  }

  public void setSynchronizeFlag(boolean synchronize, String machineName)
    throws AdminException
  {
    try
    {
      // The record comes from the store through getServerMachine; a null result means the name is
      // not registered and is logged and turned into FAILED_TO_RETURN_SERVER_MACHINE_CONFIG.
      ServerMachine serverMachine = getServerMachine(machineName);
      if (serverMachine == null) {
        this.logger.log(Level.SEVERE, 
          AgsadminLogCode.FAILED_TO_RETURN_MACHINE_CONFIGURATION
          .params(new Object[] { machineName }), 
          new String[0]);
        throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_SERVER_MACHINE_CONFIG
          .params(new Object[] { machineName }));
      }

      serverMachine.setSynchronize(synchronize);
      // The flag is persisted on the whole machine record, overwriting whatever the store held for
      // that machine.
      this.configStore.putServerMachine(serverMachine);

      if (synchronize) {
        this.logger.debug(STRINGS[6] + machineName + ".");
        // When the flag is set to true, the current stack trace is logged at debug level, showing
        // which call path asked for synchronization.
        this.logger.debug(ThreadUtil.getStackTrace());
      }
    } catch (AdminException ex) {
      // AdminException passes through unchanged; any other failure, such as one from the store, is
      // wrapped so callers only see AdminException.
      throw ex;
    } catch (Exception ex) {
      throw new AdminException(ex);
    }
  }

  public void registerServerMachine(ServerMachine serverMachine) throws AdminException {
    try {
      // isNew is true, so a name already in the store goes through the already-registered checks
      // in registerMachine and the license checks run.
      registerMachine(serverMachine, true);
    } catch (AdminException ex) {
      this.logger.log(Level.SEVERE, 
        AgsadminLogCode.SERVER_MACHINE_REG_FAILED
        .params(new Object[] { serverMachine.getMachineName() }), 
        ex);
      throw ex;
    } catch (Exception ex) {
      LogCode lc = AgsadminLogCode.SERVER_MACHINE_REG_FAILED
        .params(new Object[] { serverMachine.getMachineName() });
      this.logger.log(Level.SEVERE, lc, ex);
      // When the failure message contains the table entry STRINGS[10], the caller gets the fixed
      // REG_REMOTE_SITE_MACHINE_FAIL message instead of the wrapped original cause, which is still
      // logged above.
      if (ex.getMessage() != null && ex.getMessage().contains(STRINGS[10])) {
        throw new AdminException(AgsadminLogCode.REG_REMOTE_SITE_MACHINE_FAIL.message());
      }
      throw new AdminException(lc, ex);
    }
  }

  public void registerServerMachineAndCheckDataStores(ServerMachine serverMachine) throws AdminException
  {
    boolean abort = ServerMachine.abortPortScan;
    try {
      // The machine is registered first and its data access is checked afterwards; any failure in
      // the check below unregisters it again, so a successful return means both steps passed.
      registerMachine(serverMachine, true);
      try {
        DataspaceManager dm = SiteManager.getInstance().getDataspaceManager();
        ArrayList dataItems = new ArrayList();
        // Folder items and enterprise geodatabase items found under the two table paths are
        // collected into one list to send to the new machine.
        dm.getAllItems(STRINGS[16], DataItemType.FOLDER, dataItems);
        dm.getAllItems(STRINGS[15], DataItemType.EGDB, dataItems);

        String adminToken = AdminTokenUtil.generateAdminToken(this.configStore);
        AdminClient adminClient = new AdminClient(serverMachine.getAdminURL(), adminToken);
        // The new machine validates each item itself through its admin endpoint, and only the
        // invalid results are kept.
        List<DataItemValidationResult> validationFailures = DataItemValidationResult.getAllInvalid(adminClient.validateItems(dataItems));
        if (validationFailures.size() > 0) {
          // Failing item names are joined with the table separator STRINGS[14] and each is wrapped
          // in single quotes for the error message.
          String validationFailuresString = "";
          for (DataItemValidationResult dataItem : validationFailures) {
            if (!validationFailuresString.isEmpty()) {
              validationFailuresString = validationFailuresString + STRINGS[14];
            }
            String dataName = dataItem.getDataItem();
            // A leading slash is dropped, then everything up to the first remaining slash:
            // "/fs/data" becomes "fs/data" and then "data", and a name with no inner slash is kept
            // whole.
            if (dataName.startsWith("/")) {
              dataName = dataName.substring(1);
            }

            int idx = dataName.indexOf(47);
            if (idx > -1) {
              dataName = dataName.substring(idx + 1);
            }
            validationFailuresString = validationFailuresString + "'" + dataName + "'";
            if (abort) break;
          }

          LogCode lc = AgsadminLogCode.SERVER_MACHINE_DATA_ACCESS.params(new Object[] { serverMachine.getMachineName(), validationFailuresString });
          // A plain Exception is thrown so the inner catch below handles it like any other check
          // failure and rolls the registration back.
          throw new Exception(lc.message());
        }
      } catch (Exception ex) {
        try {
          // Rollback: the machine is unregistered again; if that also fails, only the
          // unregistration failure is logged and the original error is rethrown.
          unregisterServerMachine(serverMachine.getMachineName());
        } catch (Exception ex2) {
          this.logger.log(Level.SEVERE, 
            AgsadminLogCode.SERVER_MACHINE_UNREG_FAILED
            .params(new Object[] { serverMachine.getMachineName() }), new String[0]);
        }
        throw ex;
      }
    }
    catch (AdminException ex) {
      this.logger.log(Level.SEVERE, 
        AgsadminLogCode.SERVER_MACHINE_REG_FAILED
        .params(new Object[] { serverMachine.getMachineName() }), 
        ex);
      throw ex;
    } catch (Exception ex) {
      LogCode lc = AgsadminLogCode.SERVER_MACHINE_REG_FAILED
        .params(new Object[] { serverMachine.getMachineName() });
      this.logger.log(Level.SEVERE, lc, ex);
      // Same message substitution as registerServerMachine, with the table entry at index 13.
      if (ex.getMessage() != null && ex.getMessage().contains(STRINGS[13])) {
        throw new AdminException(AgsadminLogCode.REG_REMOTE_SITE_MACHINE_FAIL.message());
      }
      throw new AdminException(lc, ex);
    }
  }

  public void registerServerMachineLocal(ServerMachine serverMachine) throws AdminException {
    try {
      // Only the local path is used, so a machine name that is not this host fails with
      // NAME_NOT_LOCAL_TO_MACHINE inside registerLocalMachine.
      registerLocalMachine(serverMachine, true);
      this.logger.log(Level.INFO, 
        AgsadminLogCode.SERVER_MACHINE_REG_SUCCEDED
        .params(new Object[] { serverMachine.getMachineName() }), 
        new String[0]);
    } catch (AdminException ex) {
      this.logger.log(Level.SEVERE, 
        AgsadminLogCode.SERVER_MACHINE_REG_FAILED
        .params(new Object[] { serverMachine.getMachineName() }), 
        ex);
      throw ex;
    } catch (Exception ex) {
      LogCode lc = AgsadminLogCode.SERVER_MACHINE_REG_FAILED
        .params(new Object[] { serverMachine.getMachineName() });
      this.logger.log(Level.SEVERE, lc, ex);
      throw new AdminException(lc, ex);
    }
  }

  public void editServerMachine(ServerMachine serverMachine, ServerMachineConfig serverMachineConfig) throws AdminException
  {
    Args.checkForNull(new Object[] { serverMachine, serverMachineConfig });
    try {
      // The name must already be registered; an unknown machine fails here with
      // MACHINE_UNREGISTERED_WITH_SITE before any dispatch.
      ServerMachine registeredMachine = getRegisteredMachine(serverMachine.getMachineName());
      String machineName = serverMachine.getMachineName();
      // A case-insensitive match against this host's fully qualified name means the edit runs in
      // this process; otherwise it is forwarded.
      if (machineName.equalsIgnoreCase(AGSIPUtil.getFQLocalHost())) {
        editServerMachineLocal(serverMachine, serverMachineConfig);
        return;
      }

      String adminToken = AdminTokenUtil.generateAdminToken(this.configStore);
      AdminClient adminClient = new AdminClient(registeredMachine.getAdminURL(), adminToken);
      // The remote machine applies the edit through its own editServerMachineLocal, using the
      // admin URL held in the store rather than any URL on the incoming record.
      adminClient.editServerMachineLocal(serverMachine, serverMachineConfig);
      this.logger.log(Level.INFO, 
        AgsadminLogCode.SERVER_MACHINE_EDIT_SUCCEEDED
        .params(new Object[] { serverMachine.getMachineName() }), 
        new String[0]);
    } catch (AdminException ex) {
      this.logger.log(Level.SEVERE, 
        AgsadminLogCode.SERVER_MACHINE_EDIT_FAILED
        .params(new Object[] { serverMachine.getMachineName() }), 
        ex);
      throw ex;
    } catch (Exception ex) {
      LogCode lc = AgsadminLogCode.SERVER_MACHINE_EDIT_FAILED
        .params(new Object[] { serverMachine.getMachineName() });
      this.logger.log(Level.SEVERE, lc, ex);
      throw new AdminException(lc, ex);
    }
  }

  public void editServerMachineLocal(ServerMachine serverMachine, ServerMachineConfig serverMachineConfig) throws AdminException
  {
    boolean abort = ServerMachine.abortPortScan;
    Args.checkForNull(new Object[] { serverMachine, serverMachineConfig });
    try
    {
      // The machine lock is held for the whole edit and released in the finally block, even when a
      // step fails.
      this.configStore.acquireServerMachineLock(serverMachine.getMachineName(), this.lockWaitMs);

      ServerMachine registeredMachine = getRegisteredMachine(serverMachine.getMachineName());
      
      // The machine is stopped without undeploying service instances before its configuration
      // changes; it is started again further down only if its stored state was STARTED.
      stopServerMachineLocal(false);

      HashSet clusterPorts = new HashSet();
      // Collects the ports every cluster uses so ServerMachineConfigurator.configure gets them: a
      // TCP cluster contributes its TCP cluster port, a UDP multicast cluster its multicast port.
      for (Cluster cluster : this.configStore.getAllClusters()) {
        ClusterProtocol clusterProtocol = cluster.getProtocol();
        switch (clusterProtocol.getType()) {
        case TCP:
          clusterPorts.add(clusterProtocol.getTCPClusterPort());
          if (!abort) {
            break;
          }
          // falls through
        case UDP_MULTICAST:
          clusterPorts.add(clusterProtocol.getUDPMcastPort());
          break;
        default:
          break;
        }
        if (abort) break;
        
      }
      boolean restartRequired = false;
      ServerMachineConfig registeredMC = this.configStore.getServerMachineConfig(serverMachine.getMachineName());

      String prevSSLCertAlias = registeredMC.getWebServerCertificateAlias();
      String desiredSSLCertAlias = serverMachineConfig.getWebServerCertificateAlias();

      // SSL on or off is copied from the stored config, so an edit cannot switch SSL here; only
      // the certificate alias can change.
      boolean sslEnabled = registeredMC.isSSLEnabled();
      serverMachineConfig.setSSLEnabled(sslEnabled);
      List availableSSLCerts = SSLManager.listCertificates(serverMachine);
      boolean availableSSLCertFound = false;
      // Looks for the requested alias among the certificates listed for this machine, ignoring
      // case.
      for (Iterator certIterator = availableSSLCerts.iterator(); certIterator.hasNext(); ) { 
        String availableSSLCert = (String)certIterator.next();
        if (availableSSLCert.equalsIgnoreCase(desiredSSLCertAlias)) {
          availableSSLCertFound = true; break;
        }
        if (abort) {
          break;
        }
      }

      // A null alias skips the certificate check; a non-null alias that is not listed fails with
      // CERTIFICATE_NOT_FOUND before anything is written.
      if (desiredSSLCertAlias != null && !availableSSLCertFound) {
        throw new AdminException(AgsadminLogCode.CERTIFICATE_NOT_FOUND.params(new Object[] { desiredSSLCertAlias }));
      }
      // SSL is reconfigured only when it is on and the alias really changes, for example from one
      // listed alias to another; this forces the process restart below.
      if ((sslEnabled) && (desiredSSLCertAlias != null) && 
        (!desiredSSLCertAlias.equalsIgnoreCase(prevSSLCertAlias))) {
        SSLManager.enableSSLLocal(true, desiredSSLCertAlias, serverMachine, false);
        restartRequired = true;
      }

      String adminUsername = AdminProperties.get(STRINGS[0]);
      String adminPassword = this.configStore.getSitePassword();
      // The configurator applies the new settings together with the cluster ports and then sets up
      // the app server with the site admin user and password.
      ServerMachineConfigurator.configure(serverMachineConfig, clusterPorts);
      ServerMachineConfigurator.initializeAppServer(serverMachineConfig, adminUsername, adminPassword);

      // What gets stored is the configurator's current config, not the caller's object, so values
      // the configurator changed or filled in are what the store keeps.
      serverMachineConfig = ServerMachineConfigurator.getServerMachineConfig();
      this.configStore.putServerMachineConfig(serverMachineConfig);

      // A changed admin URL is accepted only if a connection to it opens; the new record keeps the
      // old configured state before it replaces the stored one.
      if ((serverMachine.getAdminURL() != null) && 
        (!serverMachine.getAdminURL().equalsIgnoreCase(registeredMachine.getAdminURL()))) {
        try {
          URL url = new URL(serverMachine.getAdminURL());
          URLConnection adminConn = url.openConnection();
          adminConn.connect(); } catch (Exception e) {
          throw new AdminException(
            AgsadminLogCode.ADMIN_URL_UNREACHABLE
            .params(new Object[] { serverMachine.getAdminURL(), AGSIPUtil.getFQLocalHost(), e.getLocalizedMessage() }), e);
        }

        serverMachine.setConfiguredState(registeredMachine.getConfiguredState());
        this.configStore.putServerMachine(serverMachine);
      }

      // Starting again without deploying services restores the state that stopServerMachineLocal
      // changed above.
      if (registeredMachine.getConfiguredState() == State.STARTED)
        startServerMachineLocal(false);
      int currentConfiguredMaxHeapSize = TomcatUtil.getCurrentMaxHeapSize(PathFinder.getWebServerHomeDir(false));
      // Heap values of -1 or above are applied unless they are 0 or equal to the current setting:
      // with 1024 configured, a request of 2048 rewrites the setting and forces a restart, while
      // 0, 1024 or anything below -1 changes nothing.
      if ((serverMachineConfig.getWebServerMaxHeapSize() >= -1) && 
        (serverMachineConfig.getWebServerMaxHeapSize() != 0) && 
        (serverMachineConfig.getWebServerMaxHeapSize() != currentConfiguredMaxHeapSize)) {
        TomcatUtil.configureMaxHeapSize(serverMachineConfig.getWebServerMaxHeapSize(), PathFinder.getWebServerHomeDir(false));
        restartRequired = true;
      }

      // A restart is done by ending the process: a daemon thread waits 5000 ms and then calls
      // System.exit(0), so this method finishes and returns before the exit happens.
      if (restartRequired) {
        // Ends the process after a short delay
        Runnable runnable = new Runnable()
        {
          // Debug messages for the exit thread, decoded with their own key when the runnable is
          // created.
          private final String[] strs = decodeAll(RESTART_STRING_KEY,
            ";bk\"3\031#v!v\017fq:7\017w\":>\030#q+$\013fptv",
            "/fq:7\017wk 1]wj+v\016fp83\017#v!v\034sr\"/]wj+v\020ba&?\023f\"-9\023ek)#\017bv'9\023#a&7\023dg=x",
            ".fp83\017#p+%\011bp:v\024mk:?\034wg*x");

          @Override
          public void run()
          {
            try {
              Thread.sleep(5000L);
              ServerMachineManager.this.logger.debug(this.strs[1]);
              System.exit(0);
              ServerMachineManager.this.logger.debug(this.strs[2]);
            } catch (Exception e) {
              ServerMachineManager.this.logger.debug(this.strs[0] + e.getLocalizedMessage());
              throw new RuntimeException(e);
            }
          }
        };

        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
      }
      // The SOAP cache is cleared and REST is reinitialized after every successful edit, whether
      // or not a restart was scheduled.
      SoapConfigManager.clearSoapCache();

      RestConfigManager.reinitializeRest();

      this.logger.log(Level.INFO, 
        AgsadminLogCode.SERVER_MACHINE_EDIT_SUCCEEDED
        .params(new Object[] { serverMachine.getMachineName() }), 
        new String[0]);
    }
    catch (AdminException ex) {
      this.logger.log(Level.SEVERE, 
        AgsadminLogCode.SERVER_MACHINE_EDIT_FAILED
        .params(new Object[] { serverMachine.getMachineName() }), 
        new String[0]);
      throw ex;
    } catch (Exception ex) {
      LogCode lc = AgsadminLogCode.SERVER_MACHINE_EDIT_FAILED
        .params(new Object[] { serverMachine.getMachineName() });
      this.logger.log(Level.SEVERE, lc, ex);
      throw new AdminException(lc, ex);
    } finally {
      // The store may still be null if initialize was never called, so the release is guarded.
      if (this.configStore != null) {
        this.configStore.releaseServerMachineLock(serverMachine.getMachineName());
      }
    }
    if (SiteManager.abortFlag)
      ServerMachine.abortPortScan = !abort;
  }

  public void renameServerMachine(String currentName, String newName) throws AdminException
  {
    try
    {
      // Only newName is null-checked; an unknown currentName is caught by the store lookup just
      // below.
      Args.checkForNull(new Object[] { newName });

      ServerMachine currentServerMachine = this.configStore.getServerMachine(currentName);
      if (currentServerMachine == null) {
        throw new AdminException(AgsadminLogCode.MC_NONEXIST_MSG.params(new Object[] { currentName }).message());
      }

      // This is an exact, case-sensitive match against one table entry; validateHostname further
      // down also compares against the reserved list ignoring case.
      if (newName.equals(STRINGS[5])) {
        throw new AdminException(AgsadminLogCode.CANNOT_USE_LOCALHOST.message());
      }

      // The new name must resolve as a valid host before anything changes.
      if (!IPUtil.isValidHost(newName)) {
        throw new AdminException(AgsadminLogCode.HOST_NOT_REACHABLE.params(new Object[] { newName }).message());
      }

      validateHostname(newName);

      // When the new name is this host, the rename runs in this process.
      if (IPUtil.isHostIdentical(newName, AGSIPUtil.getFQLocalHost())) {
        renameServerMachineLocal(currentName, newName);
        return;
      }

      String adminToken = AdminTokenUtil.generateAdminToken(this.configStore);
      // The remote call goes to the admin URL with its host text replaced by newName;
      // String.replace changes every occurrence of that text, which matches how
      // renameServerMachineLocal rewrites the stored URL.
      AdminClient adminClient = new AdminClient(currentServerMachine.getAdminURL().replace(new URL(currentServerMachine.getAdminURL()).getHost(), newName), adminToken);
      adminClient.renameServerMachineLocal(currentName, newName);
      this.logger.log(Level.INFO, 
        AgsadminLogCode.SERVER_MACHINE_RENAME_SUCCEEDED
        .params(new Object[] { currentName, newName }), 
        new String[0]);
    } catch (Exception ex) {
      this.logger.log(Level.SEVERE, 
        AgsadminLogCode.SERVER_MACHINE_RENAME_FAILED
        .params(new Object[] { currentName }), 
        new String[0]);
      // Every failure, including validation failures, is reported as SERVER_MACHINE_RENAME_FAILED
      // with the original exception as the cause.
      throw new AdminException(
        AgsadminLogCode.SERVER_MACHINE_RENAME_FAILED.params(new Object[] { currentName }), ex);
    }
  }

  public void renameServerMachineLocal(String currentName, String newName) throws AdminException
  {
    boolean abort = ServerMachine.abortPortScan;
    Cluster cluster = null;
    try
    {
      ServerMachine serverMachine = this.configStore.getServerMachine(currentName);

      ServerMachineConfig serverMachineConfig = this.configStore.getServerMachineConfig(currentName);

      // The stored state is read before the records are removed, so the machine can be started
      // again at the end if it was running.
      boolean restartRequired = serverMachine.getConfiguredState() == State.STARTED;

      // The old records are removed under the machine lock, waiting SiteManager._maxLockWaitTime
      // rather than lockWaitMs; the new records are written afterwards without that lock.
      this.configStore.acquireServerMachineLock(currentName, SiteManager._maxLockWaitTime);
      try {
        this.configStore.removeServerMachine(currentName);
        this.configStore.removeServerMachineConfig(currentName);
      } finally {
        this.configStore.releaseServerMachineLock(currentName);
      }
      // The new name is normalized with StringUtil.UPPER before it goes into the record, the admin
      // URL and the config.
      newName = StringUtil.normalize(newName, StringUtil.UPPER);
      serverMachine.setMachineName(newName);
      // The admin URL keeps its scheme, port and path; only the host text taken from the URL
      // itself is replaced by the new name.
      serverMachine.setAdminURL(serverMachine.getAdminURL().replace(new URL(serverMachine.getAdminURL()).getHost(), newName));
      serverMachineConfig.setMachineName(newName);
      this.configStore.putServerMachine(serverMachine);
      // The config file on this machine is written before the store copy, so both carry the new
      // name.
      ServerMachineConfigurator.writeMachineConfig(serverMachineConfig);
      this.configStore.putServerMachineConfig(serverMachineConfig);
      // Finds the cluster that lists the old name, ignoring case, and keeps the name as the
      // cluster stores it so removeMachine below matches that exact entry; if several clusters
      // match, the last one found is used.
      for (Cluster cl : this.configStore.getAllClusters()) {
        for (String machineName : cl.getMachines()) {
          if (machineName.equalsIgnoreCase(currentName)) {
            cluster = cl;
            currentName = machineName;
          }
          if (abort) {
            SiteManager.abortFlag = !SiteManager.abortFlag;
            break;
          }
        }
        if (abort) break;
      }
      if (cluster != null) {
        // The cluster lock is requested with a wait of 0; the membership swap replaces the old
        // name with the new one and saves the cluster.
        this.configStore.acquireClusterLock(cluster.getClusterName(), 0L);

        cluster.removeMachine(currentName);
        cluster.addMachine(newName);
        this.configStore.putCluster(cluster);
        this.configStore.releaseClusterLock(cluster.getClusterName());
      }

      SSLManager.rename(currentName, newName);
      AppServer appServer = AppServer.getInstance();

      String adminUsername = AdminProperties.get(STRINGS[9]);
      String adminPassword = this.configStore.getSitePassword();
      // The app server is stopped, reconfigured with the renamed config and given the site
      // security settings again before it can rejoin its cluster.
      appServer.stop(adminUsername, adminPassword, this.stopTimeoutSec);

      appServer.configure(serverMachineConfig, adminUsername, adminPassword);
      appServer.setupSecurity(AdminProperties.get(STRINGS[7]), this.configStore.getSitePassword());

      ServerMachineConfig[] machineConfigs = { serverMachineConfig };
      // Only a machine that belonged to a cluster rejoins one, using the site credentials cached
      // from the store.
      if (cluster != null)
        appServer.joinCluster(cluster, machineConfigs, this.siteUsername, this.sitePassword);

      PlatformServicesManager platformServicesManager = SiteManager.getInstance().getPlatformServicesManager();
      // Each platform service whose configured state is STARTED is stopped and started again
      // locally; services in any other state are left alone.
      for (PlatformService platformService : platformServicesManager.getServices()) {
        if (platformServicesManager.getServiceStatusById(platformService.getId())
          .getConfiguredState().equals(State.STARTED))
        {
          platformServicesManager.stopServiceLocal(platformService.getId());
          platformServicesManager.startServiceLocal(platformService.getId());
        }
        if (abort) {
          break;
        }
      }
      LogManager logManager = new LogManager();

      // The log settings this machine currently holds are applied again locally.
      logManager.updateLogSettingsLocal(logManager.getLogSettingsOnMachine(null));
      this.logger.debug(STRINGS[8]);

      if (restartRequired) {
        // Starts the machine again without deploying services, only if it was STARTED before the
        // rename.
        startServerMachineLocal(false);
      }
      SiteManager siteManager = SiteManager.getInstance();
      DataspaceManager dataspaceManager = siteManager.getDataspaceManager();
      // The data store's list of machines is updated after the rename; passing false here and
      // during unregistration, and true during registration, is what separates these calls.
      dataspaceManager.updateMachinesListInDataStore(false);

      this.logger.log(Level.INFO, 
        AgsadminLogCode.SERVER_MACHINE_RENAME_SUCCEEDED
        .params(new Object[] { currentName, newName }), 
        new String[0]);
    } catch (Exception ex) {
      this.logger.log(Level.SEVERE, 
        AgsadminLogCode.SERVER_MACHINE_RENAME_FAILED
        .params(new Object[] { currentName }), 
        new String[0]);
      throw new AdminException(
        AgsadminLogCode.SERVER_MACHINE_RENAME_FAILED.params(new Object[] { currentName }), ex);
    } finally {
      // The guard skips the release when no cluster was found or the store is null.
      if ((this.configStore != null) && (cluster != null))
        this.configStore.releaseClusterLock(cluster.getClusterName());
    }
  }

  public void unregisterServerMachine(String machineName)
    throws AdminException
  {
    Args.checkForNull(new Object[] { machineName });
    try
    {
      // A name that does not resolve skips every network call and is removed from the store only,
      // through unregisterServerMachineWithoutNetworkCheck.
      if (IPUtil.isValidHost(machineName)) {
        if (IPUtil.isLocalHost(machineName)) {
          try {
            // Clearing the REST cache is best effort; any failure there is ignored so
            // unregistration goes on.
            RestConfigManager.clearLocalRestCache(null, null, null, null);
          }
          catch (Exception ex)
          {
          }
          // This machine unregisters itself; the early return skips the data store update below,
          // and the finally block still runs.
          unregisterServerMachineLocal();
          return;
        } else {
          ServerMachine serverMachine = getRegisteredMachine(machineName);
          try {
            RestConfigManager.clearRestCache(null, null, null, serverMachine);
          }
          catch (Exception ex)
          {
          }
          try
          {
            // The remote machine is asked to unregister itself with a fresh admin token.
            String adminToken = AdminTokenUtil.generateAdminToken(this.configStore);
            AdminClient adminClient = new AdminClient(serverMachine.getAdminURL(), adminToken);
            adminClient.unregisterMachineLocal();
          }
          catch (Exception ex) {
            // When the remote call fails, for example because the machine is down, its cluster
            // reference and store records are removed from here instead.
            ClusterManager clusterMgr = SiteManager.getInstance().getClusterManager();
            Cluster cluster = clusterMgr.getClusterForMachine(machineName);
            if (cluster != null) {
              clusterMgr.removeServerMachineReference(machineName);
            }
            this.configStore.removeServerMachineConfig(machineName);
            this.configStore.removeServerMachine(machineName);
          }
          if (ServerMachine.abortPortScan) {
            unregisterServerMachineWithoutNetworkCheck(machineName);
          }
        }
      } else {
        unregisterServerMachineWithoutNetworkCheck(machineName);
      }
      SiteManager siteManager = SiteManager.getInstance();
      DataspaceManager dataspaceManager = siteManager.getDataspaceManager();
      // The data store's machine list is updated after a remote or store-only removal.
      dataspaceManager.updateMachinesListInDataStore(false);
    } catch (AdminException ex) {
      this.logger.log(Level.SEVERE, 
        AgsadminLogCode.SERVER_MACHINE_UNREG_FAILED
        .params(new Object[] { machineName }), 
        ex);
      throw ex;
    } catch (Exception ex) {
      LogCode lc = AgsadminLogCode.SERVER_MACHINE_UNREG_FAILED
        .params(new Object[] { machineName });
      this.logger.log(Level.SEVERE, lc, ex);
      throw new AdminException(lc, ex);
    } finally {
      // The release runs on every exit path, including the early return for this host.
      if (this.configStore != null)
        this.configStore.releaseServerMachineLock(machineName);
    }
  }

  public void unregisterServerMachineWithoutNetworkCheck(String machineName)
    throws Exception
  {
    boolean abort = ServerMachine.abortPortScan;

    Cluster cluster = null;
    String clusterMachineName = null;
    // Finds the cluster listing the machine, ignoring case, and keeps its stored spelling for
    // removeMachine; with several matches the last one found wins.
    for (Cluster cl : this.configStore.getAllClusters()) {
      for (String machineInCluster : cl.getMachines()) {
        if (machineInCluster.equalsIgnoreCase(machineName)) {
          cluster = cl;
          clusterMachineName = machineInCluster;
        }
        if (abort) {
          break;
        }
      }
      if (abort)
      {
        break;
      }
    }

    if (cluster != null) {
      // The cluster lock is requested with a wait of 0 and released right after the updated
      // cluster is saved.
      this.configStore.acquireClusterLock(cluster.getClusterName(), 0L);
      cluster.removeMachine(clusterMachineName);
      this.configStore.putCluster(cluster);
      this.configStore.releaseClusterLock(cluster.getClusterName());
    }

    // Both store records are removed whether or not a cluster was found.
    this.configStore.removeServerMachineConfig(machineName);
    this.configStore.removeServerMachine(machineName);
    ServerMachineConfig serverMachineConfig = ServerMachineConfigurator.getServerMachineConfig();
    // The local config file is deleted only when it names exactly this machine, compared
    // case-sensitively.
    if ((serverMachineConfig != null) && 
      (serverMachineConfig.getMachineName().equals(machineName))) {
      ServerMachineConfigurator.deleteMachineConfig();
    }

    // When the last machine leaves, the site state is cleared: server directories are unstamped
    // and the site key removed.
    if (this.configStore.getAllServerMachines().length == 0)
      clearSiteState();
  }

  public void unregisterServerMachineLocal()
    throws AdminException
  {
    boolean abort = ServerMachine.abortPortScan;
    String localHost = null;
    try
    {
      localHost = AGSIPUtil.getFQLocalHost();

      // The machine lock is taken before any change and released both explicitly further down and
      // in the finally block.
      this.configStore.acquireServerMachineLock(localHost, this.lockWaitMs);

      boolean sslWasEnabled = false;
      ServerMachineConfig serverMachineConfig = this.configStore.getServerMachineConfig(localHost);
      // SSL configuration is removed first when it was enabled, and the flag makes Tomcat restart
      // at the very end.
      if (serverMachineConfig.isSSLEnabled()) {
        sslWasEnabled = true;
        ServerMachine serverMachine = this.configStore.getServerMachine(localHost);
        SSLManager.removeSSLConfiguration(serverMachine, false);
      }

      // Fails with MACHINE_UNREGISTERED_WITH_SITE if this host has no record, after any SSL
      // removal above has already run.
      getRegisteredMachine(localHost);

      // Order matters: the machine is stopped, then its services are undeployed and the app
      // server's services cleaned, before extensions and platform services are taken down.
      stopServerMachineLocal(false);

      SiteManager siteManager = SiteManager.getInstance();

      siteManager.getServiceManager().undeployServicesFromMachine(localHost);

      AppServer appServer = AppServer.getInstance();
      appServer.cleanAllServices(this.siteUsername, this.sitePassword);

      ExtensionManager extensionManager = siteManager.getExtensionManager();
      // Every extension registered in the site is unregistered from this machine.
      for (String extensionFileName : extensionManager.getAllExtensionFilenames()) {
        extensionManager.unregisterExtensionLocal(extensionFileName);
        if (abort) {
          break;
        }
      }
      try
      {
        RestConfigManager.clearLocalRestCache(null, null, null, null);
      }
      catch (Exception ex)
      {
      }
      try {
        // Stopping platform services is best effort: a failure is logged at debug level and
        // unregistration continues.
        this.logger.debug(STRINGS[12] + IPUtil.getFQLocalHost());

        PlatformServicesManager platformServicesManager = SiteManager.getInstance().getPlatformServicesManager();

        platformServicesManager.stopAllServiceLocal();
      }
      catch (Exception ex)
      {
        this.logger.debug(STRINGS[11] + IPUtil.getFQLocalHost());
        this.logger.debug(ex);
      }

      // The cluster reference is removed before the store records, then both records are dropped.
      ClusterManager clusterMgr = siteManager.getClusterManager();
      Cluster cluster = clusterMgr.getClusterForMachine(localHost);
      if (cluster != null) {
        clusterMgr.removeServerMachineReference(localHost);
      }
      this.configStore.removeServerMachineConfig(localHost);
      this.configStore.removeServerMachine(localHost);

      // If this was the last machine, the site state is cleared while the lock is still held.
      if (this.configStore.getAllServerMachines().length == 0) {
        clearSiteState();
      }
      // Released before the local config file is deleted; the finally block releases it a second
      // time.
      this.configStore.releaseServerMachineLock(localHost);

      ServerMachineConfigurator.deleteMachineConfig();
      if (sslWasEnabled) {
        // Tomcat is restarted last, only when SSL had been enabled, so it comes up without the SSL
        // configuration removed above.
        SSLManager.restartTomcatLocal();
      }
      this.logger.log(Level.INFO, 
        AgsadminLogCode.SERVER_MACHINE_UNREG_SUCCEEDED
        .params(new Object[] { localHost }), 
        new String[0]);
    } catch (AdminException ex) {
      this.logger.log(Level.SEVERE, 
        AgsadminLogCode.SERVER_MACHINE_UNREG_FAILED
        .params(new Object[] { localHost }), 
        ex);
      throw ex;
    } catch (Exception ex) {
      LogCode lc = AgsadminLogCode.SERVER_MACHINE_UNREG_FAILED
        .params(new Object[] { localHost });
      this.logger.log(Level.SEVERE, lc, ex);
      throw new AdminException(lc, ex);
    } finally {
      // Every exit path leaves the site, successful or not, and then releases the lock if one was
      // requested.
      SiteManager.getInstance().disconnectFromSite();
      if ((this.configStore != null) && (localHost != null))
        this.configStore.releaseServerMachineLock(localHost);
    }
  }

  public void unregisterServerMachineLocalAWS()
    throws AdminException
  {
    boolean abort = ServerMachine.abortPortScan;
    String localHost = null;
    try
    {
      localHost = AGSIPUtil.getFQLocalHost();

      // Differs from unregisterServerMachineLocal: the cluster reference is removed before
      // stopping, the stop also undeploys service instances, and SSL, platform services and Tomcat
      // are not touched.
      this.configStore.acquireServerMachineLock(localHost, this.lockWaitMs);

      getRegisteredMachine(localHost);
      SiteManager siteManager = SiteManager.getInstance();
      ClusterManager clusterMgr = siteManager.getClusterManager();
      Cluster cluster = clusterMgr.getClusterForMachine(localHost);
      if (cluster != null) {
        clusterMgr.removeServerMachineReference(localHost);
      }
      // Passing true makes stopServerMachineLocal undeploy service instances from this machine.
      stopServerMachineLocal(true);

      this.configStore.removeServerMachineConfig(localHost);
      this.configStore.removeServerMachine(localHost);

      ExtensionManager extensionManager = siteManager.getExtensionManager();
      for (String extensionFileName : extensionManager.getAllExtensionFilenames()) {
        extensionManager.unregisterExtensionLocal(extensionFileName);
        if (abort) {
          break;
        }
      }
      try
      {
        RestConfigManager.clearLocalRestCache(null, null, null, null);
      }
      catch (Exception ex)
      {
      }
      if (this.configStore.getAllServerMachines().length == 0) {
        clearSiteState();
      }

      // Released before the local config file is deleted, and again in the finally block.
      this.configStore.releaseServerMachineLock(localHost);

      ServerMachineConfigurator.deleteMachineConfig();
      this.logger.log(Level.INFO, 
        AgsadminLogCode.SERVER_MACHINE_UNREG_SUCCEEDED
        .params(new Object[] { localHost }), 
        new String[0]);
    } catch (AdminException ex) {
      this.logger.log(Level.SEVERE, 
        AgsadminLogCode.SERVER_MACHINE_UNREG_FAILED
        .params(new Object[] { localHost }), 
        ex);
      throw ex;
    } catch (Exception ex) {
      LogCode lc = AgsadminLogCode.SERVER_MACHINE_UNREG_FAILED
        .params(new Object[] { localHost });
      this.logger.log(Level.SEVERE, lc, ex);
      throw new AdminException(lc, ex);
    } finally {
      SiteManager.getInstance().disconnectFromSite();
      if ((this.configStore != null) && (localHost != null))
        this.configStore.releaseServerMachineLock(localHost);
    }
  }

  private void clearSiteState() throws Exception
  {
    SiteManager siteManager = SiteManager.getInstance();
    // Server directories recorded in the store are unstamped and the site key removed; callers do
    // this only once no machine records remain.
    siteManager.getSystemManager().unstampServerDirectories(this.configStore.getAllServerDirs());
    this.configStore.removeSiteKey();
  }

  public void startServerMachine(String machineName, boolean startServices)
    throws AdminException
  {
    Args.checkForNull(new Object[] { machineName });
    try
    {
      // A name that refers to this host starts here; any other name must be registered and is
      // started through its admin URL.
      if (IPUtil.isLocalHost(machineName)) {
        startServerMachineLocal(startServices);
      } else {
        ServerMachine registeredMachine = getRegisteredMachine(machineName);

        String adminToken = AdminTokenUtil.generateAdminToken(this.configStore);
        AdminClient adminClient = new AdminClient(registeredMachine.getAdminURL(), adminToken);
        adminClient.startServerMachineLocal(startServices);
        this.logger.log(Level.INFO, 
          AgsadminLogCode.SERVER_MACHINE_START_SUCCEEDED
          .params(new Object[] { registeredMachine.getMachineName() }), 
          new String[0]);
      }
    } catch (AdminException ex) {
      this.logger.log(Level.SEVERE, 
        AgsadminLogCode.SERVER_MACHINE_START_FAILED
        .params(new Object[] { machineName }), 
        ex);
      throw ex;
    } catch (Exception ex) {
      LogCode lc = AgsadminLogCode.SERVER_MACHINE_START_FAILED
        .params(new Object[] { machineName });
      this.logger.log(Level.SEVERE, lc, ex);
      throw new AdminException(lc, ex);
    }
  }

  public void startServerMachineLocal(boolean startServices) throws AdminException
  {
    boolean abort = ServerMachine.abortPortScan;
    String localhost = null;
    try
    {
      localhost = AGSIPUtil.getFQLocalHost();
      ServerMachine registeredMachine = getRegisteredMachine(localhost);

      ClusterManager clusterManager = SiteManager.getInstance().getClusterManager();
      // The cluster lookup is retried when it returns null: at most 5 attempts within 5 seconds,
      // sleeping 10 ms after each, so usually about 50 ms before START_MACHINE_ERROR is thrown.
      Cluster cluster = clusterManager.getClusterForMachine(registeredMachine.getMachineName());
      if (cluster == null) {
        int attempts = 0;
        long timeout = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(5);
        while ((cluster == null) && (attempts < 5) && (System.currentTimeMillis() < timeout)) {
          cluster = clusterManager.getClusterForMachine(registeredMachine.getMachineName());
          attempts++;
          Thread.sleep(10);
          if (abort) {
            break;
          }
        }
        if (cluster == null) {
          throw new AdminException(AgsadminLogCode.START_MACHINE_ERROR
            .message());
        }
      }
      try
      {
        // Services are deployed before the machine lock is taken, and only when startServices is
        // true; an async job gets a progress message first unless it is cancelled.
        if (startServices) { if ((AsyncJobsManager.isJobAsync()) && 
            (!AsyncJobsManager.isJobCancelled(true)))
            AsyncJobsManager.writeAsyncJobMessage(AgsadminLogCode.DEPLOYING_SVCS_MSG
              .params(new Object[] { localhost }).message());
          SiteManager siteManager = SiteManager.getInstance();
          siteManager.getServiceManager().deployServicesToMachine(localhost, false);
        }
      } catch (AdminException ex) {
        throw ex;
      }

      // The lock covers starting the app server and updating the stored state.
      this.configStore.acquireServerMachineLock(localhost, this.lockWaitMs);
      AppServer appServer = AppServer.getInstance();
      try {
        // The app server is started only when it is not already running, after the cluster's
        // protocol is applied locally.
        if (!appServer.isStarted(this.siteUsername, this.sitePassword)) {
          if ((AsyncJobsManager.isJobAsync()) && 
            (!AsyncJobsManager.isJobCancelled(true))) {
            AsyncJobsManager.writeAsyncJobMessage(AgsadminLogCode.STARTING_SVR_ON_MC
              .params(new Object[] { localhost }).message());
          }

          clusterManager.applyClusterProtocolLocal(cluster);

          appServer.start(this.siteUsername, this.sitePassword, this.syncIntervalMs);
        }
      }
      catch (AdminException ex) {
        throw ex;
      }

      // State and startup time are written only when the stored state was not STARTED, so starting
      // a running machine leaves the store unchanged and logs no success entry.
      if (registeredMachine.getConfiguredState() != State.STARTED) {
        registeredMachine.setConfiguredState(State.STARTED);
        this.configStore.putServerMachine(registeredMachine);

        ServerMachineConfig serverMachineConfig = this.configStore.getServerMachineConfig(localhost);

        // The startup time comes from the log service MXBean when one is found, otherwise the
        // current time is used.
        LogServiceMXBean logServiceMBean = LogService.getLogServiceMXBean(PathFinder.getEtcDir(false));
        if (logServiceMBean != null)
          serverMachineConfig.setServerStartupTime(logServiceMBean.getStartupTime());
        if ((logServiceMBean == null) || (abort))
          serverMachineConfig.setServerStartupTime(System.currentTimeMillis());

        this.configStore.putServerMachineConfig(serverMachineConfig);

        this.logger.log(Level.INFO, 
          AgsadminLogCode.SERVER_MACHINE_START_SUCCEEDED
          .params(new Object[] { registeredMachine.getMachineName() }), 
          new String[0]);
      }
    } catch (AdminException ex) {
      this.logger.log(Level.SEVERE, 
        AgsadminLogCode.SERVER_MACHINE_START_FAILED
        .params(new Object[] { localhost }), 
        ex);
      throw ex;
    } catch (Exception ex) {
      try {
        // A cancelled async job is moved to CANCELLING before the failure is wrapped and rethrown.
        if ((ex instanceof AsyncJobCancelledException))
          AsyncJobsManager.setAsyncJobStatus(AsyncJobStatus.CANCELLING);
      }
      catch (AdminException ae) {
        throw ae;
      }

      LogCode lc = AgsadminLogCode.SERVER_MACHINE_START_FAILED
        .params(new Object[] { localhost });
      this.logger.log(Level.SEVERE, lc, ex);
      throw new AdminException(lc, ex);
    } finally {
      // The lock may never have been taken if the failure came before it; the release is still
      // attempted whenever localhost is known.
      if ((this.configStore != null) && (localhost != null))
        this.configStore.releaseServerMachineLock(localhost);
    }
  }

  public void stopServerMachine(String machineName, boolean stopServices)
    throws AdminException
  {
    Args.checkForNull(new Object[] { machineName });
    try
    {
      // A name that refers to this host stops here; any other name must be registered and is
      // stopped through its admin URL.
      if (IPUtil.isLocalHost(machineName)) {
        stopServerMachineLocal(stopServices);
      } else {
        ServerMachine registeredMachine = getRegisteredMachine(machineName);

        String adminToken = AdminTokenUtil.generateAdminToken(this.configStore);
        AdminClient adminClient = new AdminClient(registeredMachine.getAdminURL(), adminToken);
        adminClient.stopServerMachineLocal(stopServices);
        this.logger.log(Level.INFO, 
          AgsadminLogCode.SERVER_MACHINE_STOP_SUCCEEDED
          .params(new Object[] { registeredMachine.getMachineName() }), 
          new String[0]);
      }
    } catch (AdminException ex) {
      this.logger.log(Level.SEVERE, 
        AgsadminLogCode.SERVER_MACHINE_STOP_FAILED
        .params(new Object[] { machineName }), 
        ex);
      throw ex;
    } catch (Exception ex) {
      LogCode lc = AgsadminLogCode.SERVER_MACHINE_STOP_FAILED
        .params(new Object[] { machineName });
      this.logger.log(Level.SEVERE, lc, ex);
      throw new AdminException(lc, ex);
    }
  }

  public void stopServerMachineLocal(boolean undeployServiceInstances) throws AdminException
  {
    String localhost = null;
    try
    {
      localhost = AGSIPUtil.getFQLocalHost();
      // The machine lock is held for the whole stop, including any undeploy.
      this.configStore.acquireServerMachineLock(localhost, this.lockWaitMs);

      if (undeployServiceInstances) {
        SiteManager siteManager = SiteManager.getInstance();
        siteManager.getServiceManager().undeployServicesFromMachine(localhost);
      }

      ServerMachine registeredMachine = getRegisteredMachine(localhost);
      try
      {
        // STOPPED is written to the store before the app server is stopped, so the stored state
        // reads STOPPED even if the stop itself fails.
        if (registeredMachine.getConfiguredState() != State.STOPPED) {
          registeredMachine.setConfiguredState(State.STOPPED);
          this.configStore.putServerMachine(registeredMachine);
        }
      } catch (AdminException ex) {
        throw ex;
      }
      AppServer appServer = AppServer.getInstance();
      appServer.stop(this.siteUsername, this.sitePassword, this.stopTimeoutSec);

      ClusterManager clusterManager = SiteManager.getInstance().getClusterManager();
      Cluster cluster = clusterManager.getClusterForMachine(localhost);
      try
      {
        // Only a machine that belongs to no cluster has all its app-server services cleaned.
        if (cluster == null) {
          appServer.cleanAllServices(this.siteUsername, this.sitePassword);
        }
      }
      catch (AdminException ex)
      {
        throw ex;
      }

      // The SOAP cache is cleared and REST is reinitialized after each stop.
      SoapConfigManager.clearSoapCache();
      RestConfigManager.reinitializeRest();

      this.logger.log(Level.INFO, 
        AgsadminLogCode.SERVER_MACHINE_STOP_SUCCEEDED
        .params(new Object[] { registeredMachine.getMachineName() }), 
        new String[0]);
    } catch (AdminException ex) {
      this.logger.log(Level.SEVERE, 
        AgsadminLogCode.SERVER_MACHINE_STOP_FAILED
        .params(new Object[] { localhost }), 
        ex);
      throw ex;
    } catch (Exception ex) {
      LogCode lc = AgsadminLogCode.SERVER_MACHINE_STOP_FAILED
        .params(new Object[] { localhost });
      this.logger.log(Level.SEVERE, lc, ex);
      throw new AdminException(lc, ex);
    } finally {
      if ((this.configStore != null) && (localhost != null))
        this.configStore.releaseServerMachineLock(localhost);
    }
  }

  public Status getServerMachineStatus(String machineName)
    throws AdminException
  {
    Args.checkForNull(new Object[] { machineName });
    try
    {
      ServerMachine registeredMachine = getRegisteredMachine(machineName);
      Status serverMachineStatus = new Status();
      // The configured state comes from the store, and the real-time state from asking the app
      // server whether it runs with this machine's config.
      serverMachineStatus.setConfiguredState(registeredMachine.getConfiguredState());

      ServerMachineConfig machineConfig = getServerMachineConfig(machineName);

      AppServer appServer = AppServer.getInstance();
      try {
        if (appServer.isStartedOnMachine(this.siteUsername, this.sitePassword, machineConfig)) {
          serverMachineStatus.setRealTimeState(State.STARTED);
          if (!ServerMachine.abortPortScan)
            return serverMachineStatus;
        }
      } catch (AdminException ex) {
        throw ex;
      }
      // Any machine not reported as started is given STOPPED as its real-time state.
      serverMachineStatus.setRealTimeState(State.STOPPED);
      return serverMachineStatus;
    } catch (AdminException ex) {
      this.logger.log(Level.SEVERE, 
        AgsadminLogCode.FAILED_TO_RETURN_MACHINE_STATUS
        .params(new Object[] { machineName }), 
        new String[0]);
      throw ex;
    } catch (Exception ex) {
      LogCode lc = AgsadminLogCode.FAILED_TO_RETURN_MACHINE_STATUS
        .params(new Object[] { machineName });
      this.logger.log(Level.SEVERE, lc, ex);
      throw new AdminException(lc, ex);
    }
  }

  public Map<String, Status> getServerMachinesStatus(List<String> serverMachineNames, long timeout, TimeUnit timeUnit)
    throws AdminException
  {
    boolean abort = ServerMachine.abortPortScan;
    Args.checkForNull(new Object[] { serverMachineNames });
    try
    {
      // A concurrent map is used because each status callable writes its result from its own
      // worker thread.
      ConcurrentHashMap serverMachineStatuses = new ConcurrentHashMap();

      if (serverMachineNames.size() > 0) {
        List callables = new ArrayList();
        for (String serverMachineName : serverMachineNames) {
          StatusCallable statusCallable = new StatusCallable(serverMachineName, serverMachineStatuses);
          callables.add(statusCallable);
          if (abort)
            break;
        }
        // get is called on each future so the first failed or timed-out lookup rethrows here, and
        // the whole call fails with FAILED_TO_RETURN_MACHINE_STATUS.
        List futures = CallableUtil.execute(callables, timeout, timeUnit);
        for (Object future : futures) {
          ((Future) future).get();
          if (abort)
            break;
        }
      }
      // With an empty name list no callables run and an empty map is returned.
      return serverMachineStatuses;
    } catch (Exception ex) {
      this.logger.log(Level.SEVERE, 
        AgsadminLogCode.FAILED_TO_RETURN_MACHINE_STATUS
        .params(new Object[] { ex }), 
        new String[0]);
      throw new AdminException(
        AgsadminLogCode.FAILED_TO_RETURN_MACHINE_STATUS.params(new Object[] { ex }));
    }
  }

  public ServerMachine getServerMachine(String machineName) throws AdminException {
    Args.checkForNull(new Object[] { machineName });
    try {
      // The store's result is returned as is; setSynchronizeFlag treats a null result as an
      // unregistered machine.
      return this.configStore.getServerMachine(machineName);
    } catch (AdminException ex) {
      this.logger.log(Level.SEVERE, 
        AgsadminLogCode.FAILED_TO_RETURN_MACHINE_CONFIGURATION
        .params(new Object[] { machineName }), 
        ex);
      throw ex;
    } catch (Exception ex) {
      LogCode lc = AgsadminLogCode.FAILED_TO_RETURN_MACHINE_CONFIGURATION
        .params(new Object[] { machineName });
      this.logger.log(Level.SEVERE, lc, ex);
      throw new AdminException(lc, ex);
    }
  }

  public ServerMachine[] getAllServerMachines() throws AdminException {
    try {
      return this.configStore.getAllServerMachines();
    } catch (AdminException ex) {
      this.logger.log(Level.SEVERE, 
        AgsadminLogCode.FAILED_TO_RETURN_MACHINE_CONFIGURATIONS
        .params(new Object[] { ex }), 
        new String[0]);
      throw ex;
    } catch (Exception ex) {
      this.logger.log(Level.SEVERE, 
        AgsadminLogCode.FAILED_TO_RETURN_MACHINE_CONFIGURATIONS
        .params(new Object[] { ex }), 
        new String[0]);
      throw new AdminException(
        AgsadminLogCode.FAILED_TO_RETURN_MACHINE_CONFIGURATIONS.params(new Object[] { ex }));
    }
  }

  public ServerMachineConfig getServerMachineConfig(String machineName) throws AdminException
  {
    Args.checkForNull(new Object[] { machineName });
    try {
      // The machine must be registered; its stored admin URL is used if the config has to be
      // fetched remotely.
      ServerMachine registeredMachine = getRegisteredMachine(machineName);
      IPUtil.isValidHost(machineName);
      ServerMachineConfig serverMachineConfig = this.configStore.getServerMachineConfig(machineName);
      // When the store has no config, it is fetched from the machine itself and, if one comes
      // back, stored so later lookups are served from the store.
      if (serverMachineConfig == null) {
        String adminToken = AdminTokenUtil.generateAdminToken(this.configStore);
        AdminClient adminClient = new AdminClient(registeredMachine.getAdminURL(), adminToken);

        serverMachineConfig = adminClient.getServerMachineConfigLocal();
        try {
          if (serverMachineConfig != null)
            this.configStore.putServerMachineConfig(serverMachineConfig);
        } catch (AdminException ex) {
          throw ex;
        }
      }
      return serverMachineConfig;
    } catch (AdminException ex) {
      this.logger.log(Level.SEVERE, 
        AgsadminLogCode.FAILED_TO_RETURN_MACHINE_CONFIGURATION
        .params(new Object[] { machineName }), 
        ex);
      throw ex;
    } catch (Exception ex) {
      LogCode lc = AgsadminLogCode.FAILED_TO_RETURN_MACHINE_CONFIGURATION
        .params(new Object[] { machineName });
      this.logger.log(Level.SEVERE, lc, new String[0]);
      // Failures other than AdminException are logged and rethrown without the original exception
      // attached.
      throw new AdminException(lc);
    }
  }

  public ServerMachineConfig getServerMachineConfigLocal() throws AdminException {
    // Returns the configurator's config for this machine without going through the store.
    return ServerMachineConfigurator.getServerMachineConfig();
  }

  /** Fails unless this machine is registered with the site of its configuration store. */
  public void assertJoinedToSiteLocal() throws AdminException {
    // Throws MACHINE_UNREGISTERED_WITH_SITE when the store has no record for this host; the
    // returned record is not used.
    getRegisteredMachine(AGSIPUtil.getFQLocalHost());
  }

  /** Registers the site's machines and clusters again, as the store holds them, and clears this machine's synchronize flag. */
  public void synchronizeWithSiteLocal() throws AdminException {
    // The store's machines are registered again before clusters are refreshed, and the flag is
    // cleared only if both succeed.
    refresh();
    SiteManager.getInstance().getClusterManager().refresh();
    setSynchronizeFlag(false, AGSIPUtil.getFQLocalHost());
  }

  public void setServerMachineConfig(ServerMachineConfig serverMachineConfig) throws AdminException {
    Args.checkForNull(new Object[] { serverMachineConfig });
    try {
      serverMachineConfig.setMachineName(serverMachineConfig.getMachineName());
      // The config is stored under the machine name it carries; no registration check is made.
      this.configStore.putServerMachineConfig(serverMachineConfig);
    }
    catch (AdminException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new AdminException(ex);
    }
  }

  public void stopServerMachines(String[] machineNames, boolean stopServices, long timeout, TimeUnit timeUnit)
    throws AdminException
  {
    boolean abort = ServerMachine.abortPortScan;
    try {
      // A null or empty name array does nothing.
      if ((machineNames == null) || (machineNames.length == 0)) {
        return;
      }

      List callables = new ArrayList();
      for (String machineName : machineNames) {
        StopMachineCallable stopMachineCallable = new StopMachineCallable(machineName, stopServices);
        callables.add(stopMachineCallable);
        if (abort)
          break;
      }
      List futures = CallableUtil.execute(callables, timeout, timeUnit);

      // Failures whose cause chain contains an IOException are tolerated so unreachable machines
      // do not fail the batch; any other failure ends the wait with MACHINES_NOT_STOPPING.
      for (Object future : futures) {
        try {
          ((Future) future).get();
        } catch (Exception ex) {
          if (!ExceptionUtil.contains(ex, IOException.class)) {
            throw new AdminException(AgsadminLogCode.MACHINES_NOT_STOPPING.message(), ex);
          }
        }
        if (abort)
          break;
      }
    }
    catch (Exception ex)
    {
      throw new AdminException(ex);
    }
  }

  public void startServerMachines(String[] machineNames, boolean startServices, long timeout, TimeUnit timeUnit) throws AdminException
  {
    boolean abort = ServerMachine.abortPortScan;
    try {
      if ((machineNames == null) || (machineNames.length == 0)) {
        return;
      }

      List callables = new ArrayList();
      for (String machineName : machineNames) {
        StartMachineCallable startMachineCallable = new StartMachineCallable(machineName, startServices);
        callables.add(startMachineCallable);
        if (abort)
          break;
      }
      List futures = CallableUtil.execute(callables, timeout, timeUnit);
      // Same rule as stopServerMachines: IOException-caused failures are tolerated, any other
      // failure ends the wait with MACHINES_NOT_STARTING.
      for (Object future : futures) {
        try {
          ((Future) future).get();
        } catch (Exception ex) {
          if (!ExceptionUtil.contains(ex, IOException.class)) {
            throw new AdminException(AgsadminLogCode.MACHINES_NOT_STARTING.message(), ex);
          }
        }
        if (abort)
          break;
      }
    }
    catch (Exception ex)
    {
      throw new AdminException(ex);
    }
  }

  public void refresh() throws AdminException {
    boolean abort = ServerMachine.abortPortScan;
    try {
      // Each stored machine is registered with isNew false, so existing records do not raise
      // already-registered errors and the license checks are skipped; the first failure stops the
      // loop.
      for (ServerMachine serverMachine : this.configStore.getAllServerMachines()) {
        registerMachine(serverMachine, false);
        if (abort)
          break;
      }
    }
    catch (Exception ex) {
      throw new AdminException(ex);
    }
  }

  public boolean isAdminReachable(ServerMachine serverMachine)
    throws AdminException
  {
    Args.checkForNull(new Object[] { serverMachine });
    try {
      // Reachability is judged by HttpUtil.isURLAlive on the stored admin URL.
      return HttpUtil.isURLAlive(serverMachine.getAdminURL());
    }
    catch (Exception ex) {
      throw new AdminException(ex);
    }
  }

  public boolean isAdminSocketReachable(ServerMachine serverMachine)
    throws AdminException
  {
    Args.checkForNull(new Object[] { serverMachine });
    Socket socket = new Socket();
    try {
      String adminUrlString = serverMachine.getAdminURL();
      URL adminUrl = new URL(adminUrlString);

      // A plain TCP connect to the admin URL's host and port with HttpUtil.CONNECTION_TIMEOUT; a
      // URL without an explicit port gives -1, which InetSocketAddress rejects, so such a URL
      // reports false.
      socket.connect(new InetSocketAddress(adminUrl.getHost(), adminUrl.getPort()), HttpUtil.CONNECTION_TIMEOUT);
      return true;
    } catch (MalformedURLException ex) {
      // Only a malformed admin URL is raised as an error; every other connect failure falls
      // through to return false.
      throw new AdminException(ex);
    }
    catch (Exception ex)
    {
      // not reachable
    }
    finally
    {
      try
      {
        // The socket is closed on every path, and a failure while closing is ignored.
        socket.close();
      }
      catch (Exception closeEx)
      {
      }
    }

    return false;
  }

  public Map<String, ServerMachineConfig> getAvailableServerMachines()
    throws AdminException
  {
    boolean abort = ServerMachine.abortPortScan;
    ServerMachine[] serverMachines = getAllServerMachines();
    Map availableServers = new HashMap();
    for (ServerMachine serverMachine : serverMachines) {
      // Machines whose stored state is STOPPED are skipped; the others are included when their
      // config exists and their admin port accepts a connection.
      if (serverMachine.getConfiguredState() != State.STOPPED) {
        ServerMachineConfig machineConfig = getServerMachineConfig(serverMachine.getMachineName());
        try {
          if ((machineConfig != null) && (isAdminSocketReachable(serverMachine)))
            availableServers.put(machineConfig.getMachineName(), machineConfig);
        } catch (AdminException ex) {
          throw ex;
        }
      }
      if (abort) {
        break;
      }
    }

    return availableServers;
  }

  private void registerMachine(ServerMachine serverMachine, boolean isNew) throws Exception {
    boolean abort = ServerMachine.abortPortScan;
    Args.checkForNull(new Object[] { serverMachine });

    String mcName = serverMachine.getMachineName();

    // Invalid names are rejected before the local or remote path is chosen.
    validateHostname(mcName);

    // A name that refers to this host is registered locally, with no license or admin-client
    // checks.
    if (IPUtil.isLocalHost(mcName)) {
      registerLocalMachine(serverMachine, isNew);
      return;
    }

    if (isNew) {
      String sproName = STRINGS[25];
      // For a new remote machine, if the site license level equals the table entry STRINGS[22],
      // registration is refused with WORKGROUP_MACHINE_REG_ERROR.
      License siteLicense = SiteManager.getInstance().getLicenseManger().queryLicenses(sproName);
      try {
        if (siteLicense.getLevel().equals(STRINGS[22])) {
          throw new AdminException(AgsadminLogCode.WORKGROUP_MACHINE_REG_ERROR.message());
        }
      } catch (AdminException ex) {
        throw ex;
      }

    }

    // A given admin URL must accept a connection, otherwise one is resolved from the machine name;
    // errors name this host as the caller.
    checkAdminUrl(serverMachine, AGSIPUtil.getFQLocalHost());

    String adminToken = AdminTokenUtil.generateAdminToken(this.configStore);
    AdminClient adminClient = new AdminClient(serverMachine.getAdminURL(), adminToken);
    try
    {
      // A new name already in the store is checked against the remote machine: if it confirms it
      // has joined, registration fails as already registered; if the call throws
      // AdminClientException, the stale cluster reference is dropped and registration goes on.
      if (isNew && this.configStore.existsServerMachine(mcName)) {
        try {
          adminClient.assertJoinedToSiteLocal();
          throw new Exception(AgsadminLogCode.MACHINE_ALREADY_REGISTERED
            .params(new Object[] { mcName }).message());
        }
        catch (AdminClientException ex)
        {
          ClusterManager cm = SiteManager.getInstance().getClusterManager();
          Cluster cluster = cm.getClusterForMachine(mcName);
          try {
            if (cluster != null) {
              cm.removeServerMachineReference(mcName);
            }
          } catch (AdminException ex1) {
            throw ex1;
          }
        }
      }
    } catch (AdminException ex) {
      throw ex;
    }

    ConfigStoreConnection configStoreConnection = ConfigStoreFactory.getConfigStoreConnection();
    // The connection sent to the new machine carries the site stamp, the SHA hash of the site key.
    configStoreConnection.setSiteStamp(HashUtil.getSHAHash(this.configStore.getSiteKey()));
    // The remote machine's own license is queried, and an expired edition stops registration with
    // UNLICENSED_MACHINE.
    License machineLicense = adminClient.queryLicensesLocal();
    try {
      if (machineLicense.isEditionExpired())
        throw new AdminException(AgsadminLogCode.UNLICENSED_MACHINE.message());
    }
    catch (AdminException ex) {
      throw ex;
    }

    if (isNew) {
      String ourAdminURL = resolveAdminUrl(new ServerMachine(AGSIPUtil.getFQLocalHost()));
      String sroName = STRINGS[21];
      License siteLicense = SiteManager.getInstance().getLicenseManger().queryLicenses(sroName);
      // For a new machine the site license and the machine license must match on both level and
      // edition, ignoring case; a mismatch is logged and reported with this machine's resolved
      // admin URL.
      if (!((siteLicense.getLevel().equalsIgnoreCase(machineLicense.getLevel())) && 
        (siteLicense.getEdition().equalsIgnoreCase(machineLicense.getEdition())))) {
        LogCode lc = AgsadminLogCode.LICENSE_MISMATCH.params(new Object[] { mcName, ourAdminURL });
        this.logger.log(Level.SEVERE, lc, new String[0]);
        throw new AdminException(lc);
      }
    }

    // The remote machine gets the config store connection before extensions are registered on it.
    adminClient.updateConfigStoreConnLocal(configStoreConnection);

    // Every extension file name held by the site store is registered on the new machine.
    for (String extensionFileName : this.configStore.getAllExtensionFilenames()) {
      adminClient.registerExtensionLocal(extensionFileName);
      if (abort) {
        break;
      }
    }
    ServerMachineConfig serverMachineConfig = adminClient.getServerMachineConfigLocal();
    // The machine is recorded under the name its own config reports, and that name replaces the
    // old one in the admin URL text, so a machine added by a short name is stored under the name
    // it gives itself.
    serverMachine.setAdminURL(serverMachine.getAdminURL().replace(serverMachine.getMachineName(), serverMachineConfig.getMachineName()));
    serverMachine.setMachineName(serverMachineConfig.getMachineName());

    this.configStore.putServerMachine(serverMachine);
    this.configStore.putServerMachineConfig(serverMachineConfig);

    SiteManager siteManager = SiteManager.getInstance();
    DataspaceManager dataspaceManager = siteManager.getDataspaceManager();
    dataspaceManager.updateMachinesListInDataStore(true);

    try {
      PlatformServicesManager platformServicesManager = SiteManager.getInstance().getPlatformServicesManager();
      // Platform services whose site-wide state is STARTED are started on the new machine; any
      // failure here is logged at debug level only and does not undo the registration.
      for (PlatformService platformService : platformServicesManager.getServices()) {
        State siteState = this.configStore.getPlatformServiceStatus(platformService.getId());
        if (siteState == State.STARTED) {
          this.logger.debug(String.format(STRINGS[24], new Object[] { serverMachine.getMachineName(), platformService.getId() }));

          adminClient.startPlatformServiceLocal(platformService.getId());
        }
        if (abort)
          break;
      }
    }
    catch (Exception ex) {
      this.logger.debug(String.format(STRINGS[23], new Object[] { serverMachine.getMachineName() }));
      this.logger.debug(ex);
    }
    this.logger.log(Level.INFO, 
      AgsadminLogCode.SERVER_MACHINE_REG_SUCCEDED
      .params(new Object[] { serverMachine.getMachineName() }), 
      new String[0]);
  }

  private void validateHostname(String mcName)
    throws AdminException
  {
    boolean abort = ServerMachine.abortPortScan;
    try
    {
      // A name containing an underscore is rejected with HOSTNAME_INVALID.
      if (mcName.contains("_"))
        throw new AdminException(AgsadminLogCode.HOSTNAME_INVALID);
    }
    catch (AdminException ex)
    {
      throw ex;
    }

    // Names matching a reserved hostname, ignoring case, are rejected the same way.
    for (String reservedHostname : reservedHostnames) {
      try {
        if (reservedHostname.equalsIgnoreCase(mcName)) {
          throw new AdminException(AgsadminLogCode.HOSTNAME_INVALID);
        }
      }
      catch (AdminException ex) {
        throw ex;
      }
      if (abort)
        break;
    }
  }

  private void registerLocalMachine(ServerMachine serverMachine, boolean isNew)
    throws Exception
  {
    boolean abort = ServerMachine.abortPortScan;
    Args.checkForNull(new Object[] { serverMachine });

    String machineName = serverMachine.getMachineName();
    try
    {
      serverMachine.setMachineName(machineName);
      // The name must refer to this host; the error message includes the local host for
      // comparison.
      if (!IPUtil.isLocalHost(machineName))
        throw new Exception(AgsadminLogCode.NAME_NOT_LOCAL_TO_MACHINE.params(new Object[] { machineName, IPUtil.getLocalHost() })
          .message());
    }
    catch (Exception ex)
    {
      throw ex;
    }

    try
    {
      // A new registration fails if the name already has a record; with isNew false an existing
      // record is simply overwritten.
      if (isNew && this.configStore.existsServerMachine(machineName)) {
        throw new Exception(AgsadminLogCode.MACHINE_ALREADY_REGISTERED
          .params(new Object[] { machineName }).message());
      }
    }
    catch (Exception ex)
    {
      throw ex;
    }

    // The admin URL is checked or resolved before the record is stored, so the stored record
    // always carries one.
    checkAdminUrl(serverMachine, machineName);

    this.configStore.putServerMachine(serverMachine);

    // The stored config is the one the configurator holds for this machine, not one supplied by
    // the caller.
    ServerMachineConfig serverMachineConfig = ServerMachineConfigurator.getServerMachineConfig();
    this.configStore.putServerMachineConfig(serverMachineConfig);

    SiteManager siteManager = SiteManager.getInstance();
    DataspaceManager dataspaceManager = siteManager.getDataspaceManager();
    // This machine's connection is updated for each enterprise geodatabase item in the dataspace,
    // then the machines list is updated.
    List<DataItem> dataItems = dataspaceManager.findItems(
      DataItemFilter.newTypesOnlyFilter(Arrays.asList(new DataItemType[] { DataItemType.EGDB })));
    for (DataItem item : dataItems) {
      dataspaceManager.updateDataStoreConnectionLocal(item.getPath());
      if (abort) {
        break;
      }
    }
    dataspaceManager.updateMachinesListInDataStore(true);
  }

  private void checkAdminUrl(ServerMachine serverMachine, String machineName) throws AdminException {
    // A given admin URL must accept a connection or ADMIN_URL_UNREACHABLE is thrown; when none is
    // given, resolveAdminUrl fills one in on the record.
    if (serverMachine.getAdminURL() != null)
      try {
        URL url = new URL(serverMachine.getAdminURL());
        URLConnection adminConn = url.openConnection();
        adminConn.connect();
      } catch (Exception ex) {
        this.logger.debug(ex);
        throw new AdminException(AgsadminLogCode.ADMIN_URL_UNREACHABLE
          .params(new Object[] { serverMachine.getAdminURL(), machineName, ex.getLocalizedMessage() }));
      }
    else
      serverMachine.setAdminURL(resolveAdminUrl(serverMachine));
  }

  private ServerMachine getRegisteredMachine(String machineName) throws AdminException
  {
    // Returns the stored record, or throws MACHINE_UNREGISTERED_WITH_SITE when there is none;
    // every public operation that needs a registered machine goes through here.
    ServerMachine serverMachine = this.configStore.getServerMachine(machineName);
    try
    {
      if (serverMachine == null) {
        throw new AdminException(AgsadminLogCode.MACHINE_UNREGISTERED_WITH_SITE
          .params(new Object[] { machineName }).message());
      }
    } catch (AdminException ex) {
      throw ex;
    }
    return serverMachine;
  }

  private String resolveAdminUrl(ServerMachine serverMachine) throws AdminException
  {
    boolean abort = ServerMachine.abortPortScan;
    List<String> adminUrls = new ArrayList<String>();

    // The HTTPS candidate on the configured HTTPS port is tried before the HTTP candidate on the
    // HTTP port, and the first one that answers is returned.
    String adminHttpsUrl = STRINGS[18] + serverMachine.getMachineName() + ":" + httpsPort + STRINGS[17];
    adminUrls.add(adminHttpsUrl);

    String adminHttpUrl = STRINGS[20] + serverMachine.getMachineName() + ":" + httpPort + STRINGS[19];
    adminUrls.add(adminHttpUrl);
    try
    {
      for (String adminUrl : adminUrls) {
        if (HttpUtil.isURLAlive(adminUrl))
          return adminUrl;
        if (abort) break;
      }
      // When neither candidate answers, ADMIN_URL_CREATE_FAIL is thrown.
      throw new AdminException(AgsadminLogCode.ADMIN_URL_CREATE_FAIL.message());
    }
    catch (AdminException ex)
    {
      throw ex;
    }
  }

  public void pollWebServer(int delaySeconds, ServerMachine serverMachine)
    throws AdminException
  {
    boolean abort = ServerMachine.abortPortScan;
    try
    {
      Args.checkForNull(new Object[] { serverMachine });
      // The initial wait is in seconds and is converted to milliseconds as an int.
      Thread.sleep(delaySeconds * 1000);

      boolean connectedOkay = isAdminReachable(serverMachine);
      if (!connectedOkay) {
        int counter = 0;
        int pollLimit = 250;
        // If the admin URL is not reachable after the delay, it is polled every 100 ms; the check
        // compares the counter before it increments, so polling gives up after 250 sleeps, about
        // 25 seconds, and returns without error.
        do {
          try {
            do {
              if (connectedOkay || counter++ == pollLimit)
                return;
              Thread.sleep(100);
            } while (!isAdminReachable(serverMachine));
          }
          catch (Exception ex) {
            throw ex;
          }
          // Marking the URL as reached makes the inner check return on its next pass.
          connectedOkay = true;
        }
        while (!abort);
      }
    }
    catch (Exception ex)
    {
      // Any failure, including an interrupted sleep, is logged as a warning and rethrown as
      // POLLING_WEBSERVER_FAILED.
      this.logger.log(Level.WARNING, AgsadminLogCode.POLLING_WEBSERVER_FAILED, new String[] { AgsadminLogCode.POLLING_WEBSERVER_FAILED
        .message() });
      throw new AdminException(AgsadminLogCode.POLLING_WEBSERVER_FAILED.message());
    }
  }

  /**
   * Runs startServerMachine for one machine on a worker thread; the async job id is captured when
   * the callable is built on the caller's thread and adopted by the worker so job messages and
   * cancellation still apply.
   */
  private class StartMachineCallable implements Callable<String>
  {
    private String machineName = null;
    private boolean startServices = false;
    private boolean asyncJob = false;
    private String asyncJobId = null;

    public StartMachineCallable(String machineName, boolean startServices) {
      Args.checkForNull(new Object[] { machineName });
      this.machineName = machineName;
      this.startServices = startServices;
      if (AsyncJobsManager.isJobAsync()) {
        this.asyncJob = true;
        this.asyncJobId = AsyncJobsManager.getAsyncJobId();
      }
    }

    @Override
    public String call()
      throws Exception
    {
      try
      {
        if (this.asyncJob) {
          AsyncJobsManager.adoptThread(this.asyncJobId);
        }
        try
        {
          ServerMachineManager.this.startServerMachine(this.machineName, this.startServices);
        } catch (AdminException ex) {
          // An IOException in the cause chain means the machine could not be reached: its
          // synchronize flag is set and a warning logged before the error is rethrown, and
          // stopServerMachines and startServerMachines tolerate such errors.
          if (ExceptionUtil.contains(ex, IOException.class)) {
            ServerMachineManager.this.setSynchronizeFlag(true, this.machineName);
            ServerMachineManager.this.logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN
              .params(new Object[] { this.machineName }), new String[0]);
          }
          throw ex;
        }
        return this.machineName;
      } catch (AdminException ex) {
        throw ex;
      }
    }
  }

  /**
   * Runs stopServerMachine for one machine on a worker thread and returns the name; any failure
   * propagates through the future.
   */
  private class StopMachineCallable implements Callable<String>
  {
    private String machineName = null;
    private boolean stopServices = false;

    public StopMachineCallable(String machineName, boolean stopServices) {
      Args.checkForNull(new Object[] { machineName });
      this.machineName = machineName;
      this.stopServices = stopServices;
    }

    @Override
    public String call() throws Exception
    {
      ServerMachineManager.this.stopServerMachine(this.machineName, this.stopServices);
      return this.machineName;
    }
  }

  /**
   * Looks up one machine's status on a worker thread and puts it into the shared map under the
   * name it was given.
   */
  private class StatusCallable implements Callable<String>
  {
    private String machineName = null;
    private ConcurrentMap<String, Status> statuses = null;

    public StatusCallable(String machineName, ConcurrentMap<String, Status> serverMachineStatuses) {
      Args.checkForNull(new Object[] { machineName, serverMachineStatuses });
      this.machineName = machineName;
      this.statuses = serverMachineStatuses;
    }

    @Override
    public String call() throws Exception
    {
      Status status = ServerMachineManager.this.getServerMachineStatus(this.machineName);
      this.statuses.put(this.machineName, status);
      return this.machineName;
    }
  }

  // Decodes a string stored XOR-ed with a repeating key
  private static String decode(String encoded, int[] key) {
    // Each char is XOR-ed with the key entry at its index modulo the key length, so with a 5-entry
    // key the sixth char reuses the first entry.
    char[] data = encoded.toCharArray();
    for (int idx = 0; idx < data.length; idx++) {
      data[idx] = (char) (data[idx] ^ key[idx % key.length]);
    }
    // The result is interned, so equal decoded strings share one instance.
    return new String(data).intern();
  }

  private static String[] decodeAll(int[] key, String... encoded) {
    // Each encoded string is decoded with the same key, and the output array keeps the input
    // order.
    String[] decoded = new String[encoded.length];
    for (int idx = 0; idx < encoded.length; idx++) {
      decoded[idx] = decode(encoded[idx], key);
    }
    return decoded;
  }

}
