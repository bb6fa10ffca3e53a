/*
 * Stand-in for ArcObjects' com.esri.arcgis.interop.AutomationException (the native COM bridge's error):
 * an error reported by a native object, with its description.
 */
package com.esri.arcgis.interop;

import java.io.IOException;

public class AutomationException extends IOException {

  private static final long serialVersionUID = 1L;

  /** @param description what went wrong */
  public AutomationException(String description) {
    super(description);
  }

  /** @return what went wrong */
  public String getDescription() {
    return getMessage();
  }
}
