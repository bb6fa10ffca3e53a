package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.statistics.StatConfig;

import java.io.File;
import java.io.Serializable;

import javax.management.ConstructorParameters;

/**
 * The logging settings of the site: where logs go, the log level, how long logs and error reports are kept,
 * and the statistics settings. It is passed to the log service's MXBean, so it is rebuilt from its getters'
 * values by its constructor.
 */
public class LogConfig implements Serializable {

  /**
   * Fixed serialization version; change it only when the serialized form changes.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Only the directory is fixed after construction; the level and statistics settings have
   * setters.
   */
  private final String logDir;
  private Level logLevel;
  private int maxLogFileAge;
  private int maxErrReportFileCount;
  private StatConfig statConfig;

  /**
   * @param logDir the log directory
   * @param logLevel the level up to which records are written
   * @param maxLogFileAge the number of days log files are kept
   * @param maxErrReportFileCount the number of error reports kept
   * @param statConfig the statistics settings, null for none
   */
  @ConstructorParameters({"logDir", "logLevel", "maxLogFileAge", "maxErrReportFileCount", "statConfig"})
  public LogConfig(String logDir, Level logLevel, int maxLogFileAge, int maxErrReportFileCount, StatConfig statConfig) {
    // Values are stored as given, with no null or range checks.
    this.logDir = logDir;
    this.logLevel = logLevel;
    this.maxLogFileAge = maxLogFileAge;
    this.maxErrReportFileCount = maxErrReportFileCount;
    this.statConfig = statConfig;
  }

  /**
   * @param logHome the log directory
   * @param statsDir the statistics directory
   * @return the default settings: level WARNING, logs kept 90 days, at most 10 error reports, no statistics
   *         settings
   */
  public static LogConfig defaultLogConfig(String logHome, String statsDir) {
    return new LogConfig(logHome, Level.WARNING, 90, 10, null);
  }

  /**
   * @return the log directory
   */
  public String getLogDir() {
    return logDir;
  }

  /**
   * @return the level up to which records are written
   */
  public Level getLogLevel() {
    return logLevel;
  }

  /**
   * @param logLevel the level up to which records are written
   */
  public void setLogLevel(Level logLevel) {
    this.logLevel = logLevel;
  }

  /**
   * @return the number of days log files are kept
   */
  public int getMaxLogFileAge() {
    return maxLogFileAge;
  }

  /**
   * @return the number of error reports kept
   */
  public int getMaxErrReportFileCount() {
    return maxErrReportFileCount;
  }

  /**
   * @return the statistics settings, null for none
   */
  public StatConfig getStatConfig() {
    return statConfig;
  }

  /**
   * @param statConfig the statistics settings
   */
  public void setStatConfig(StatConfig statConfig) {
    this.statConfig = statConfig;
  }

  /**
   * Each machine keeps its log directory on its own disk, so the error reports of every machine are in the
   * <code>errorreports</code> folder of the log directory there.
   * @param host the machine
   * @return the error-reports directory on that machine
   */
  public String getErrorReportsDirOnMachine(String host) {
    // The host does not change the result: a log directory "logs" gives "logs" + File.separator +
    // "errorreports" for every machine.
    return logDir + File.separator + "errorreports";
  }
}
