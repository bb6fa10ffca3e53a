package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.statistics.StatConfig;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes log records to a log file, and statistics values to a statistics file, through java.util.logging.
 * Each line holds the time, the level, the log code and the text, separated by tabs; a stack trace follows
 * its record. The settings in force are those that the log service last wrote to the log configuration file,
 * else the defaults: their level limits the records written, and statistics go to the statistics directory
 * that their statistics settings name. Obtain loggers from {@link LoggerFactory}.
 */
public class Logger {

  /**
   * One handler per file path, shared by every logger in the JVM, so loggers that write the same
   * file go through one handler and its lock. Entries leave only through closeLogFiles.
   */
  private static final Map<String, FileHandler> HANDLERS = new ConcurrentHashMap<>();

  private static final Formatter FORMAT = new Formatter() {
    @Override
    public String format(LogRecord r) {
      StringWriter out = new StringWriter();
      // The time is written as yyyy-MM-ddTHH:mm:ss.SSS. The message already holds the level, code
      // and text separated by tabs, as write builds it.
      out.write(String.format("%tFT%<tT.%<tL\t%s%n", r.getMillis(), r.getMessage()));
      if (r.getThrown() != null) {
        r.getThrown().printStackTrace(new PrintWriter(out));
      }
      return out.toString();
    }
  };

  private final String logFile;
  private final String statsDir;
  private final String statsFile;
  private final File configFile;
  private final LogConfig defaults;
  private LogConfig config;
  private long configTime;

  Logger(String logFile, String statsDir, String statsFile, String configFile, LogConfig defaults) {
    this.logFile = logFile;
    this.statsDir = statsDir;
    this.statsFile = statsFile;
    this.configFile = new File(configFile);
    this.defaults = defaults;
    this.config = defaults;
  }

  /**
   * Logs a message.
   * @param level the level
   * @param code the message
   * @param args the values of the message's placeholders, if any
   */
  public void log(Level level, LogCode code, String... args) {
    // The cast hands the array over as the varargs themselves, not as a single placeholder value.
    write(level, code, LogCode.format(code.message(), (Object[]) args), null);
  }

  /**
   * Logs a message with the error that caused it; a placeholder <code>{0}</code> takes the error.
   * @param level the level
   * @param code the message
   * @param t the error, written with its stack trace
   */
  public void log(Level level, LogCode code, Throwable t) {
    write(level, code, LogCode.format(code.message(), t), t);
  }

  /**
   * Logs a value, normally a statistics value at {@link Level#STAT}.
   * @param level the level
   * @param code what the value measures
   * @param value the value
   * @param args the values of the message's placeholders, if any
   */
  public void log(Level level, LogCode code, double value, String[] args) {
    // The value comes first, so a statistics line reads: time, level, code, value, text.
    write(level, code, value + "\t" + LogCode.format(code.message(), (Object[]) args), null);
  }

  /**
   * Logs a text at {@link Level#DEBUG}.
   * @param message the text
   */
  public void debug(String message) {
    write(Level.DEBUG, null, message, null);
  }

  /**
   * Logs an error with its stack trace at {@link Level#DEBUG}.
   * @param t the error
   */
  public void debug(Throwable t) {
    write(Level.DEBUG, null, String.valueOf(t), t);
  }

  /**
   * @return the logging settings in force: read again from the log configuration file when it changed
   */
  public synchronized LogConfig getConfig() {
    // lastModified gives 0 for a missing file, so removing the file brings back the defaults.
    // configTime also starts at 0, so with no file the defaults stay in force and nothing is read.
    long time = configFile.lastModified();
    if (time != configTime) {
      configTime = time;
      config = time == 0 ? defaults : read(configFile);
    }
    return config;
  }

  /**
   * Closes the open log files under a directory, which releases their locks; the next record opens its file
   * again.
   * @param dir the log directory
   */
  public static synchronized void closeLogFiles(String dir) {
    for (String file : HANDLERS.keySet()) {
      // Matching on dir plus a separator keeps a sibling such as /logs2 from matching /logs. Both
      // this method and open lock Logger.class, so no handler is opened while closing runs.
      FileHandler handler = file.startsWith(dir + File.separator) ? HANDLERS.remove(file) : null;
      if (handler != null) {
        handler.close();
      }
    }
  }

  private LogConfig read(File file) {
    try {
      JSONObject o = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
      return new LogConfig(o.getString("logDir"), o.getEnum(Level.class, "logLevel"), o.getInt("maxLogFileAge"),
          o.getInt("maxErrReportFileCount"),
          o.isNull("statConfig") ? null : StatConfig.fromJSONString(o.getJSONObject("statConfig").toString()));
    } catch (IOException | JSONException e) {
      // An unreadable or incomplete file falls back to the defaults. configTime has been updated
      // already, so the file is not read again until its modification time changes.
      return defaults;
    }
  }

  private void write(Level level, LogCode code, String text, Throwable t) {
    boolean stat = level == Level.STAT;
    LogConfig settings = getConfig();
    // STAT records skip the level check. Any other record whose level comes after the configured
    // one in the Level enum is dropped.
    if (!stat && level.compareTo(settings.getLogLevel()) > 0) {
      return;
    }
    String file = logFile;
    if (stat) {
      StatConfig sc = settings.getStatConfig();
      // statsFile begins with a separator, so it is appended straight to the directory.
      file = (sc == null ? statsDir : sc.getStatisticsDir()) + statsFile;
    }
    // The JUL level is only a carrier; this logger's own level travels in the message text.
    LogRecord record = new LogRecord(java.util.logging.Level.INFO, level + "\t" + (code == null ? "-" : code) + "\t" + text);
    record.setThrown(t);
    open(file).publish(record);
  }

  private static synchronized FileHandler open(String file) {
    FileHandler handler = HANDLERS.get(file);
    if (handler != null) {
      return handler;
    }
    try {
      new File(file).getParentFile().mkdirs();
      // FileHandler reads % as the start of a pattern such as %t or %g, so a literal % is doubled.
      // Append mode keeps earlier lines.
      handler = new FileHandler(file.replace("%", "%%"), true);
      handler.setEncoding("UTF-8");
      handler.setFormatter(FORMAT);
      HANDLERS.put(file, handler);
      return handler;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
