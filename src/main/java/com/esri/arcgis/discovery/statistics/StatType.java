package com.esri.arcgis.discovery.statistics;

/**
 * The kinds of statistics, each with the codes of the values that loggers write for it at
 * {@link com.esri.arcgis.discovery.logging.Level#STAT}.
 */
public enum StatType {
  /** The response times of the requests that services handled. */
  USAGE_STAT(StatLogCode.USAGE_TIME),
  /** The running instances of services. */
  INSTANCE_STAT(StatLogCode.INSTANCES_RUNNING),
  /** Starts and stops of services; no code of {@link StatLogCode} is written for them. */
  LIFECYCLE_STAT;

  private final StatLogCode[] codes;

  /**
   * LIFECYCLE_STAT has no codes, so hasCode is always false for it and a reader of that kind
   * collects no values.
   */
  StatType(StatLogCode... codes) {
    this.codes = codes;
  }

  /**
   * @param code the name of a statistics code
   * @return whether values of that code are of this kind
   */
  boolean hasCode(String code) {
    for (StatLogCode c : codes) {
      // Exact, case-sensitive match on the constant name.
      if (c.name().equals(code)) {
        return true;
      }
    }
    return false;
  }
}
