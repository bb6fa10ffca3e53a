package com.esri.arcgis.discovery.admin.logs;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * The manager of the site's logs: the log settings, which the site keeps and each machine's log service
 * applies, the log directory and the error reports of this machine.
 */
public class LogManager {

  /** Leftover flag that callers read; never set. */
  public static int stateFlag;

  private final Logger logger = LoggerFactory.getAdminLogger(getLogHomeDir(), PathFinder.getEtcDir(false),
      PathFinder.getDefaultStatsDir());

  /**
   * @return the log directory of this machine
   */
  public static String getLogHomeDir() {
    return PathFinder.getDefaultLogHomeDir();
  }

  /**
   * @param machineName the machine, null for this one; every machine applies the site's settings
   * @return the log settings of the site, the defaults when it has none
   * @throws AdminException if the configuration store cannot be read
   */
  public LogConfig getLogSettingsOnMachine(String machineName) throws AdminException {
    // Read from the store on every call, never cached. machineName plays no part in the result.
    LogConfig config = SiteManager.getInstance().getConfigStore().getLogConfig();
    return config != null ? config : LogConfig.defaultLogConfig(getLogHomeDir(), PathFinder.getDefaultStatsDir());
  }

  /**
   * Applies log settings on this machine through its log service.
   * @param config the settings
   */
  public void updateLogSettingsLocal(LogConfig config) {
    LogServiceMXBean logServiceMXBean = LogService.getLogServiceMXBean(PathFinder.getEtcDir(false));
    // When the log service cannot be reached, the settings are not applied. This is only logged,
    // so callers are not told.
    if (logServiceMXBean != null) {
      logServiceMXBean.configure(config);
    } else {
      logger.log(Level.SEVERE, AgsadminLogCode.LOG_SERVICE_INACCESSIBLE, new String[0]);
    }
  }

  /**
   * @return the number of files in the error-reports folder of this machine, or the error when it cannot be read
   */
  public ErrorReportsCounter countErrorReportsLocal() {
    String machineName = AGSIPUtil.getFQLocalHost();
    String dir = logger.getConfig().getErrorReportsDirOnMachine(machineName);
    // File.list gives null for a missing or unreadable directory, which yields an error counter
    // instead of a count. An empty directory counts 0.
    String[] reports = new File(dir).list();
    if (reports == null) {
      return new ErrorReportsCounter(machineName, AgsadminLogCode.ERROR_REPORTS_DIR_NOT_READABLE.params(dir).message());
    }
    return new ErrorReportsCounter(machineName, reports.length);
  }

  /**
   * @return the error reports of every machine of the site, counted on each machine, combined; a machine that
   *         cannot count them gives its error
   * @throws Exception if the machines cannot be listed
   */
  public JSONObject countErrorReports() throws Exception {
    ConfigStore store = SiteManager.getInstance().getConfigStore();
    List<ErrorReportsCounter> counters = new ArrayList<ErrorReportsCounter>();
    for (ServerMachine machine : store.getAllServerMachines()) {
      try {
        // This machine is counted directly, not through its admin URL. It is matched by fully
        // qualified name, ignoring case.
        if (machine.getMachineName().equalsIgnoreCase(AGSIPUtil.getFQLocalHost())) {
          counters.add(countErrorReportsLocal());
        } else {
          // A new admin token is generated for each remote machine.
          counters.add(new ErrorReportsCounter(new AdminClient(machine.getAdminURL(),
              AdminTokenUtil.generateAdminToken(store)).countErrorReportsLocal()));
        }
      } catch (Exception e) {
        // A failing machine adds an error entry instead of ending the count, so the other machines
        // are still reported.
        counters.add(new ErrorReportsCounter(machine.getMachineName(), e.getMessage()));
      }
    }
    // combinedResult gives null when the site has no machines, and the lone counter's own JSON
    // when it has one.
    return ErrorReportsCounter.combinedResult(counters);
  }
}
