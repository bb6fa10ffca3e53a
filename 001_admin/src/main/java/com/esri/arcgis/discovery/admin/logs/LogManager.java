package com.esri.arcgis.discovery.admin.logs;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;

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
    LogConfig config = SiteManager.getInstance().getConfigStore().getLogConfig();
    return config != null ? config : LogConfig.defaultLogConfig(getLogHomeDir(), PathFinder.getDefaultStatsDir());
  }

  /**
   * Applies log settings on this machine through its log service.
   * @param config the settings
   */
  public void updateLogSettingsLocal(LogConfig config) {
    LogServiceMXBean logServiceMXBean = LogService.getLogServiceMXBean(PathFinder.getEtcDir(false));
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
    String[] reports = new File(dir).list();
    if (reports == null) {
      return new ErrorReportsCounter(machineName, AgsadminLogCode.ERROR_REPORTS_DIR_NOT_READABLE.params(dir).message());
    }
    return new ErrorReportsCounter(machineName, reports.length);
  }
}
