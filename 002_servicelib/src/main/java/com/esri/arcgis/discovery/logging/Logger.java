package com.esri.arcgis.discovery.logging;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes log records to a log file, and statistics values to a statistics file, through java.util.logging.
 * Each line holds the time, the level, the log code and the text, separated by tabs; a stack trace follows
 * its record. Obtain loggers from {@link LoggerFactory}.
 */
public class Logger {

  private static final Map<String, FileHandler> HANDLERS = new ConcurrentHashMap<>();

  private static final Formatter FORMAT = new Formatter() {
    @Override
    public String format(LogRecord r) {
      StringWriter out = new StringWriter();
      out.write(String.format("%tFT%<tT.%<tL\t%s%n", r.getMillis(), r.getMessage()));
      if (r.getThrown() != null) {
        r.getThrown().printStackTrace(new PrintWriter(out));
      }
      return out.toString();
    }
  };

  private final String logFile;
  private final String statsFile;
  private final LogConfig defaults;

  Logger(String logFile, String statsFile, LogConfig defaults) {
    this.logFile = logFile;
    this.statsFile = statsFile;
    this.defaults = defaults;
  }

  /**
   * Logs a message.
   * @param level the level
   * @param code the message
   * @param args the values of the message's placeholders, if any
   */
  public void log(Level level, LogCode code, String... args) {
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
   * @return the logging settings in force
   */
  public LogConfig getConfig() {
    return defaults;
  }

  private void write(Level level, LogCode code, String text, Throwable t) {
    boolean stat = level == Level.STAT;
    if (!stat && level.compareTo(getConfig().getLogLevel()) > 0) {
      return;
    }
    LogRecord record = new LogRecord(java.util.logging.Level.INFO, level + "\t" + (code == null ? "-" : code) + "\t" + text);
    record.setThrown(t);
    open(stat ? statsFile : logFile).publish(record);
  }

  private static synchronized FileHandler open(String file) {
    FileHandler handler = HANDLERS.get(file);
    if (handler != null) {
      return handler;
    }
    try {
      new File(file).getParentFile().mkdirs();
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
