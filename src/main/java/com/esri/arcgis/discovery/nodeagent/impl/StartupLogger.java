package com.esri.arcgis.discovery.nodeagent.impl;

/**
 * The node agent's output while it starts, before the log service is there to take records.
 */
public final class StartupLogger {

  private StartupLogger() {
  }

  /**
   * @param message a line for the standard output
   */
  public static void sysout(String message) {
    System.out.println(message);
  }

  /**
   * @param message a line for the standard error
   * @param t the error, printed with its stack trace after the line
   */
  public static void error(String message, Throwable t) {
    System.err.println(message);
    // printStackTrace also writes to System.err, so the trace follows the line on the same stream.
    t.printStackTrace();
  }
}
