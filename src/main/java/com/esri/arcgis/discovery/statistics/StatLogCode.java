package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * What a statistics value logged at {@link com.esri.arcgis.discovery.logging.Level#STAT} measures.
 */
public enum StatLogCode implements LogCode {
  /**
   * Constant names are written as the code field of statistics lines and matched by name when
   * read, so renaming one hides values already written.
   */
  INSTANCES_RUNNING("Number of running service instances."),
  USAGE_TIME("Time in seconds a service instance took to handle a request.");

  private final String text;

  StatLogCode(String text) {
    this.text = text;
  }

  /**
   * @return the English text
   */
  public String message() {
    return text;
  }
}
