package com.esri.arcgis.discovery.util;

/**
 * Thread helpers.
 */
public class ThreadUtil {

  /** @return the current thread's stack, one frame a line */
  public static String getStackTrace() {
    StringBuilder b = new StringBuilder();
    // The top frames are the getStackTrace calls themselves.
    for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
      b.append("\tat ").append(e).append('\n');
    }
    return b.toString();
  }
}
