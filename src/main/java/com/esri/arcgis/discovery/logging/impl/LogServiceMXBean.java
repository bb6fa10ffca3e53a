package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.LogConfig;

/**
 * The management interface of a machine's log service, registered in the platform MBean server. Listeners
 * added through {@link LogService#getLogServiceMXBean(javax.management.NotificationListener, String)} receive an
 * <code>AttributeChangeNotification</code> whose new value is the {@link LogConfig} applied.
 */
public interface LogServiceMXBean {

  /**
   * Applies logging settings: every logger of the machine reads them from the log configuration file.
   * @param config the settings
   */
  void configure(LogConfig config);

  /**
   * Closes the current log files, which releases their locks; the next record opens its file again.
   */
  void resetCurrentLog();

  /**
   * @return the time the service was created, in milliseconds since the epoch
   */
  long getStartupTime();
}
