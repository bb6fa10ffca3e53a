package com.esri.arcgis.discovery.logging;

/**
 * The level of a log record, declared from the least to the most verbose. A logger writes a record when its
 * level is not more verbose than the configured one; {@link #STAT} records (statistics) are always written.
 */
public enum Level {
  /** Errors that stop an operation. */
  SEVERE,
  /** Problems that an operation survives. */
  WARNING,
  /** Completed operations. */
  INFO,
  /** Steps of an operation. */
  FINE,
  /** Details of each step. */
  VERBOSE,
  /** Everything, for debugging. */
  DEBUG,
  /** A statistics value; written to the statistics directory whatever the log level. */
  STAT
}
