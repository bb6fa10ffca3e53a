package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out loggers, one per name and directory. The administrator's and the server's loggers write to
 * <code>&lt;logHome&gt;/server/&lt;name&gt;.log</code>; any other logger (one per service) writes to
 * <code>&lt;logHome&gt;/services/&lt;name&gt;.log</code>; statistics go to <code>&lt;name&gt;/&lt;machine&gt;.log</code>
 * on the same paths under the statistics directory, so that the machines of a site can share it. Loggers
 * apply the log configuration file of the etc directory. Folders are made when the first record is written.
 */
public final class LoggerFactory {

  private static final String ADMIN = "admin";
  private static final String SERVER = "server";
  private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<>();

  private LoggerFactory() {
  }

  /**
   * @param logHome the log directory
   * @param etcDir the machine's etc directory
   * @param statsDir the statistics directory
   * @return the administrator's logger
   */
  public static Logger getAdminLogger(String logHome, String etcDir, String statsDir) {
    return getLogger(ADMIN, logHome, etcDir, statsDir);
  }

  /**
   * @param logHome the log directory
   * @param etcDir the machine's etc directory
   * @param statsDir the statistics directory
   * @return the logger of the server (the service containers)
   */
  public static Logger getServerLogger(String logHome, String etcDir, String statsDir) {
    return getLogger(SERVER, logHome, etcDir, statsDir);
  }

  /**
   * @param name the logger's name, e.g. a service's <code>folder/name.Type</code>
   * @param logHome the log directory
   * @param etcDir the machine's etc directory
   * @param statsDir the statistics directory
   * @return the logger of that name
   */
  public static synchronized Logger getLogger(String name, String logHome, String etcDir, String statsDir) {
    // etcDir is not part of the key, so a later call with another etc directory gets the logger
    // made with the first one.
    String key = name + File.pathSeparator + logHome + File.pathSeparator + statsDir;
    Logger logger = LOGGERS.get(key);
    if (logger == null) {
      // For the name "maps/roads.MapServer" and logHome /logs, the log is
      // /logs/services/maps/roads.MapServer.log. The statistics file is
      // /services/maps/roads.MapServer/<host>.log under the statistics directory.
      logger = new Logger(file(logHome, name, ""), statsDir, file("", name, File.separator + AGSIPUtil.getFQLocalHost()),
          PathFinder.getLogConfigFilePath(etcDir), LogConfig.defaultLogConfig(logHome, statsDir));
      LOGGERS.put(key, logger);
    }
    return logger;
  }

  private static String file(String dir, String name, String leaf) {
    // Only the exact names admin and server go under server; every other name goes under services.
    String sub = ADMIN.equals(name) || SERVER.equals(name) ? SERVER : "services";
    return dir + File.separator + sub + File.separator + name.replace('/', File.separatorChar) + leaf + ".log";
  }
}
