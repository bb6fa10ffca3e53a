package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.servicelib.impl.ServiceLibLogCode;

/**
 * Argument checks.
 */
public class Args {

  /**
   * Checks that no argument is null. One varargs method serves every call shape: a single value,
   * an array of values, and a value given with its name (both checked).
   *
   * @param args the values to check
   * @throws IllegalArgumentException if the array or any element is null
   */
  public static void checkForNull(Object... args) {
    // Only a bare null passed as the array itself gets here; checkForNull((Object) null) makes a
    // one-element array and fails in the loop below.
    if (args == null) {
      throw new IllegalArgumentException(ServiceLibLogCode.ARGUMENTS_NULL.message());
    }
    for (int i = 0; i < args.length; i++) {
      if (args[i] == null) {
        // The index is the argument's position, counting from 0.
        throw new IllegalArgumentException(ServiceLibLogCode.ARGUMENT_NULL.params(i).message());
      }
    }
  }
}
