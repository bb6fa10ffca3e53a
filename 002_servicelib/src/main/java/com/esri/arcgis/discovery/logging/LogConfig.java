package com.esri.arcgis.discovery.logging;

import java.io.File;
import java.io.Serializable;

/**
 * The logging settings of the site: where logs go, the log level and how long logs and error reports are kept.
 */
public class LogConfig implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String logDir;
  private Level logLevel = Level.WARNING;
  private int maxLogFileAge = 90;
  private int maxErrReportFileCount = 10;

  private LogConfig(String logDir) {
    this.logDir = logDir;
  }

  /**
   * @param logHome the log directory
   * @param statsDir the statistics directory
   * @return the default settings: level WARNING, logs kept 90 days, at most 10 error reports
   */
  public static LogConfig defaultLogConfig(String logHome, String statsDir) {
    return new LogConfig(logHome);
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
   * Each machine keeps its log directory on its own disk, so the error reports of every machine are in the
   * <code>errorreports</code> folder of the log directory there.
   * @param host the machine
   * @return the error-reports directory on that machine
   */
  public String getErrorReportsDirOnMachine(String host) {
    return logDir + File.separator + "errorreports";
  }
}
