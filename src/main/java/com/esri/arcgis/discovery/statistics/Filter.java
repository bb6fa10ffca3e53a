package com.esri.arcgis.discovery.statistics;

import java.util.Collection;

/**
 * Selects the statistics that a usage report reads: those of the machines it names, or of every machine
 * when it names none.
 */
public class Filter {

  private final Collection<String> machineNames;

  /**
   * @param machineNames the machines, empty for all
   */
  public Filter(Collection<String> machineNames) {
    // The collection is kept as given, not copied, so later changes by the caller show through.
    this.machineNames = machineNames;
  }

  /**
   * @return the machines, empty for all
   */
  public Collection<String> getMachineNames() {
    return machineNames;
  }
}
