package com.esri.arcgis.discovery.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers that look through an exception's chain of causes.
 */
public class ExceptionUtil {

  /** @return the first exception of the type in the chain (the exception itself, its cause, ...), or null */
  public static <T extends Throwable> T getContained(Throwable t, Class<T> type) {
    // A null t gives null.
    for (Throwable c = t; c != null; c = c.getCause()) {
      if (type.isInstance(c)) {
        return type.cast(c);
      }
    }
    return null;
  }

  /** @return whether the chain holds an exception of the type */
  public static boolean contains(Throwable t, Class<? extends Throwable> type) {
    return getContained(t, type) != null;
  }

  /** @return whether the chain holds an InterruptedException */
  public static boolean isInterruptedException(Throwable t) {
    // Finds an interrupt even when other exceptions wrap it.
    return contains(t, InterruptedException.class);
  }

  /** @return the InterruptedException in the chain, to be rethrown; null when there is none */
  public static InterruptedException getInterruptedException(Throwable t) {
    return getContained(t, InterruptedException.class);
  }

  /** @return the last exception of the chain, the one that started it */
  public static Throwable getActualCause(Throwable t) {
    Throwable c = t;
    // t must not be null. With no cause, t itself is returned.
    while (c.getCause() != null) {
      c = c.getCause();
    }
    return c;
  }

  /** @return the exception's stack trace with those of its causes, as printed */
  public static String getExceptionString(Throwable t) {
    StringWriter w = new StringWriter();
    // Includes the "Caused by" sections of the whole chain.
    t.printStackTrace(new PrintWriter(w));
    return w.toString();
  }
}
