/*
 * Prepares the local machine's server configuration and stores it as an XML file in the etc
 * directory. configure checks that the named machine is local, records the platform, assigns ports
 * and writes the file. initializeAppServer hands the config to the AppServer singleton and
 * rewrites the file. getServerMachineConfig and deleteMachineConfig read and remove that same
 * file. configure, initializeAppServer and getServerMachineConfig log failures at SEVERE and
 * rethrow them as AdminException.
 */
package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServerMachineConfigurator {

  public static final String MACHINE_CONFG_FILE = "machine-config.xml";

  // encoded file names, decoded once at class load
  private static final String[] configFileNames = { decode("PYM;\036S]\0030\030S^G4YEUB"), decode("PYM;\036S]\0030\030S^G4YEUB"), decode("PYM;\036S]\0030\030S^G4YEUB") };

  private static Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

  /**
   * Same positional XOR scheme as ServerMachine.decode, with a different five-value key.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 61;
          break;
        case 1:
          key = 56;
          break;
        case 2:
          key = 46;
          break;
        case 3:
          key = 83;
          break;
        default:
          key = 119;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public static void configure(ServerMachineConfig config, Set<Integer> addnlExcludeList) throws AdminException {
    Args.checkForNull(new Object[] { config });
    // Null is treated as an empty exclusion list, so allocatePorts can call contains without a
    // check.
    if (addnlExcludeList == null) {
      addnlExcludeList = new HashSet<Integer>();
    }
    try {
      // Thrown inside the try, so this error is also logged and wrapped as
      // SERVER_MACHINE_CONFIG_FAILED.
      if (!IPUtil.isLocalHost(config.getMachineName())) {
        throw new Exception(AgsadminLogCode.MACHINE_NOT_LOCAL.params(config.getMachineName()).message());
      }
      config.setPlatform(IPUtil.getPlatformString());
      // Ports are assigned before the write so the file records them, and a failed allocation
      // leaves the file unwritten.
      config.setAllPorts(allocatePorts(config, addnlExcludeList));
      writeMachineConfig(config);
    }
    catch (Exception e) {
      LogCode lc = AgsadminLogCode.SERVER_MACHINE_CONFIG_FAILED.params(config.getMachineName());
      logger.log(Level.SEVERE, lc, e);
      throw new AdminException(lc, e);
    }
  }

  public static void initializeAppServer(ServerMachineConfig config, String adminName, String adminPwd) throws AdminException {
    try {
      AppServer.getInstance().configure(config,adminName,adminPwd);
      // Runs only if AppServer.configure returns normally, so the file reflects config after that
      // call.
      writeMachineConfig(config);
    }
    catch (Exception e) {
      LogCode lc = AgsadminLogCode.SERVER_MACHINE_CONFIG_FAILED.params(config.getMachineName());
      logger.log(Level.SEVERE, lc, e);
      throw new AdminException(lc, e);
    }
  }

  public static ServerMachineConfig getServerMachineConfig() throws AdminException {
    try {
      return loadMachineConfig();
    }
    catch (FileNotFoundException e) {
      return null;
    }
    catch (Exception e) {
      logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_SERVER_MACHINE_CONFIG, e);
      throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_SERVER_MACHINE_CONFIG, e);
    }
  }

  public static void deleteMachineConfig() throws Exception {

    String fileName = PathFinder.getEtcDir(true) + File.separator + configFileNames[0];
    File file = new File(fileName);
    if (!file.exists()) {
      return;
    }

    if (!file.delete()) {
      throw new Exception(AgsadminLogCode.DEL_MACHINE_CONF_FAIL.params(fileName).message());
    }
  }

  /**
   * Gives each name from getAllPortNames one port in the map from config.getAllPorts and returns
   * that map. A port already mapped is kept only if it is free and not excluded. A missing port is
   * found by scanning upward through the range, inclusive of the upper bound. Example: with bounds
   * 4000 to 4010 and 4000 busy, the first missing name gets 4001, and the next search starts at
   * 4002.
   */
  private static Map<String, Integer> allocatePorts(ServerMachineConfig config, Set<Integer> addnlExcludeList) throws Exception {
    boolean abort = ServerMachine.abortPortScan;
    Map<String, Integer> portNameMap = config.getAllPorts();
    // shared across all port names, so each search continues where the last one stopped
    int portLBound = config.getPortRangeLowerBound();
    for (String portName : ServerMachineConfig.getAllPortNames()) {
      if (portNameMap.containsKey(portName)) {
        int port = portNameMap.get(portName);
        if (!IPUtil.isPortAvailable(port)) {
          throw new Exception(AgsadminLogCode.PORT_ASSIGNED_IN_USE.params(port).message());
        }
        if (addnlExcludeList.contains(port)) {
          throw new Exception(AgsadminLogCode.PORT_ASSIGNED_IN_USE.params(port).message());
        }
        continue;
      }
      else {
        boolean availablePortFound = false;
        while (portLBound <= config.getPortRangeUpperBound()) {
          if (IPUtil.isPortAvailable(portLBound) && !addnlExcludeList.contains(portLBound)) {
            // The post-increment moves the cursor past the stored port so the next name cannot
            // take it, and the break skips the increment below.
            portNameMap.put(portName, portLBound++);
            availablePortFound = true;
            if (!abort) {
              break;
            }
          }
          portLBound++;
          // With abortPortScan set, a busy or excluded first candidate ends the loop with no port
          // found, and an exception follows.
          if (abort) {
            break;
          }
        }
        if (!availablePortFound) {
          throw new Exception(AgsadminLogCode.PORT_UPPER_BOUND_REACHED.message());
        }
      }
      // Only names that needed allocation reach this point, because mapped names continue above.
      if (abort) {
        return portNameMap;
      }
    }
    return portNameMap;
  }

  public static void writeMachineConfig(ServerMachineConfig config) throws Exception {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Node docRoot = ServerMachineConfig.toXML(config, doc);
    doc.appendChild(docRoot);
    XMLUtil.writeXMLDocument(doc, PathFinder.getEtcDir(true) + File.separator + configFileNames[2]);
  }

  private static ServerMachineConfig loadMachineConfig() throws Exception {
    String fileName = PathFinder.getEtcDir(true) + File.separator + configFileNames[1];
    File cfile = new File(fileName);
    if (!cfile.exists()) {
      throw new FileNotFoundException(AgsadminLogCode.MACHINE_CONFIG_FILE_MISSING.params(fileName).message());
    }
    Document doc = XMLUtil.openXMLDocument(fileName);
    Element docRoot = doc.getDocumentElement();
    return ServerMachineConfig.xmlToServerMachineConfig(docRoot);
  }
}
