package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.LogConfig;

import java.io.File;
import java.lang.management.ManagementFactory;

import javax.management.JMException;

/**
 * Creates and destroys the log service of a machine.
 */
public class LogServiceLoader {

  /**
   * Creates the log service of the etc directory that holds the log configuration file, applies the settings
   * and registers the service in this JVM's platform MBean server.
   * @param config the settings
   * @param logConfigFilePath the log configuration file
   * @param logHome the log directory
   * @param statsDir the default statistics directory
   * @throws JMException if the etc directory has a log service already
   */
  public static void createLogService(LogConfig config, String logConfigFilePath, String logHome, String statsDir)
      throws JMException {
    LogService service = new LogService(logConfigFilePath, logHome, statsDir);
    // The settings file is written before the service can be found. If registration fails because
    // the name is taken, the file has still been rewritten.
    service.configure(config);
    ManagementFactory.getPlatformMBeanServer().registerMBean(service,
        LogService.objectName(new File(logConfigFilePath).getParent()));
  }

  /**
   * Removes the log service of an etc directory from the platform MBean server.
   * @param etcDir the etc directory
   * @throws JMException if the etc directory has no log service
   */
  public static void destroyLogService(String etcDir) throws JMException {
    // This throws InstanceNotFoundException when nothing is registered under that name.
    ManagementFactory.getPlatformMBeanServer().unregisterMBean(LogService.objectName(etcDir));
  }
}
