package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.statistics.StatConfig;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;

import javax.management.AttributeChangeNotification;
import javax.management.JMException;
import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.json.JSONObject;

/**
 * The log service of a machine: an MXBean in this JVM's platform MBean server, named after the etc directory
 * that holds its log configuration file. It writes the settings it is given to that file, from which every
 * logger of the machine takes them, and notifies its listeners. {@link LogServiceLoader} creates and destroys
 * it.
 */
public class LogService extends NotificationBroadcasterSupport implements LogServiceMXBean {

  /**
   * The same platform server LogServiceLoader registers in, so the lookups below find the service.
   */
  private static final MBeanServer SERVER = ManagementFactory.getPlatformMBeanServer();

  private final Path logConfigFile;
  private final String logHome;
  private final String statsDir;
  private final long startupTime = System.currentTimeMillis();
  private LogConfig config;
  private long sequence;
  private long written;

  LogService(String logConfigFilePath, String logHome, String statsDir) {
    this.logConfigFile = Paths.get(logConfigFilePath);
    this.logHome = logHome;
    this.statsDir = statsDir;
    // This starts at the file's current modification time (0 when missing), so even the first
    // write moves the time past what loggers have seen.
    this.written = new File(logConfigFilePath).lastModified();
  }

  /**
   * Writes the settings to the log configuration file, with the default statistics settings when they have
   * none, and notifies the listeners. Each write gives the file a later modification time, by which loggers
   * see the change.
   */
  @Override
  public synchronized void configure(LogConfig config) {
    // The keys come from LogConfig's getters and must match the names Logger.read expects: logDir,
    // logLevel, maxLogFileAge, maxErrReportFileCount and statConfig.
    JSONObject json = new JSONObject(config);
    if (config.getStatConfig() == null) {
      json.put("statConfig", StatConfig.toJSON(StatConfig.defaultStatConfig(statsDir)));
    }
    try {
      // The file is written beside the target and then moved over it, so a logger never reads half
      // a file. ATOMIC_MOVE throws where the file system cannot do it.
      Path tmp = Paths.get(logConfigFile + ".tmp");
      Files.createDirectories(logConfigFile.getParent());
      Files.write(tmp, json.toString().getBytes(StandardCharsets.UTF_8));
      Files.move(tmp, logConfigFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      // Two writes in the same millisecond get 1000 and then 1001, so every write changes the time
      // that loggers compare.
      written = Math.max(System.currentTimeMillis(), written + 1);
      Files.setLastModifiedTime(logConfigFile, FileTime.fromMillis(written));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    // Notification comes only after the file was written. A failed write leaves config and
    // sequence unchanged.
    LogConfig old = this.config;
    this.config = config;
    sendNotification(new AttributeChangeNotification(this, ++sequence, System.currentTimeMillis(), null,
        "Config", LogConfig.class.getName(), old, config));
  }

  @Override
  public void resetCurrentLog() {
    // This closes the handlers of every logger in this JVM under logHome, not just one service's.
    Logger.closeLogFiles(logHome);
  }

  @Override
  public long getStartupTime() {
    return startupTime;
  }

  /**
   * @param etcDir the etc directory
   * @return the log service of that etc directory, null when there is none
   */
  public static LogServiceMXBean getLogServiceMXBean(String etcDir) {
    ObjectName name = objectName(etcDir);
    return SERVER.isRegistered(name) ? JMX.newMXBeanProxy(SERVER, name, LogServiceMXBean.class) : null;
  }

  /**
   * @param listener the listener to notify of every change of the settings
   * @param etcDir the etc directory
   * @return the log service of that etc directory, null when there is none (the listener is then not added)
   */
  public static LogServiceMXBean getLogServiceMXBean(NotificationListener listener, String etcDir) {
    try {
      // An unregistered name throws InstanceNotFoundException, a JMException, so null means no
      // service.
      SERVER.addNotificationListener(objectName(etcDir), listener, null, null);
    } catch (JMException e) {
      return null;
    }
    return getLogServiceMXBean(etcDir);
  }

  /**
   * Removes a listener; nothing happens when the service or the listener is gone already.
   * @param listener the listener
   * @param etcDir the etc directory
   */
  public static void removeLogServiceListener(NotificationListener listener, String etcDir) {
    try {
      SERVER.removeNotificationListener(objectName(etcDir), listener);
    } catch (JMException e) {
      // nothing to remove
    }
  }

  static ObjectName objectName(String etcDir) {
    try {
      // An absolute, quoted path maps differently written paths to one name and keeps ':' or ','
      // in a path from breaking the name syntax.
      return new ObjectName("com.esri.arcgis.discovery.logging:type=LogService,etc="
          + ObjectName.quote(new File(etcDir).getAbsolutePath()));
    } catch (JMException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
