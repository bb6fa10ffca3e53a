package com.esri.arcgis.discovery.nodeagent;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.IOException;

/**
 * What the node agent hands a plug-in when it loads it.
 */
public interface NodeAgentContext {

  /**
   * @return the logger the plug-in writes to
   * @throws NodeAgentException if the node agent has no logger to give
   */
  Logger getLogger() throws NodeAgentException;

  /**
   * An Amazon EC2 instance gets a new host name each time it is started; its firmware names Amazon.
   * @return whether this machine is an Amazon EC2 instance
   */
  static boolean isRunningOnAWS() {
    // These DMI files exist only on Linux; elsewhere the read fails and counts as not EC2. Either
    // file naming Amazon, in any case, is enough.
    String[] files = { "/sys/devices/virtual/dmi/id/bios_vendor", "/sys/devices/virtual/dmi/id/bios_version" };
    for (String file : files) {
      try {
        if (FileUtil.readFileAsString(file).toLowerCase().contains("amazon"))
          return true;
      } catch (IOException e) {
        // no firmware data on this system
      }
    }
    return false;
  }
}
