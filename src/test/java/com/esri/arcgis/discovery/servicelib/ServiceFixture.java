package com.esri.arcgis.discovery.servicelib;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * A temporary server home and a map service's configuration file for the service library's tests.
 */
public final class ServiceFixture {

  /** The map service's server object class ID. */
  public static final String SO_CLSID = "esriCarto.MapServer";

  /** The temporary server home. */
  public static final Path HOME;

  static {
    // The static initializer runs on the class's first use, so HOME exists and AGSSERVER names it
    // before any fixture method returns.
    try {
      HOME = Files.createTempDirectory("servicelib");
      System.setProperty("AGSSERVER", HOME.toString());
    } catch (Exception e) {
      // A checked exception cannot leave a static initializer; wrapping it makes the class fail to
      // load, and later uses then give NoClassDefFoundError.
      throw new IllegalStateException(e);
    }
  }

  private ServiceFixture() {
  }

  /**
   * Writes a map service's configuration: usage time 1 s, capabilities Map, a data file, the enabled
   * extension FeatureServer (capabilities Query) and a disabled KmlServer.
   * @param folder the service's folder
   * @param dataFile the data file the service's FilePath property names
   * @param aliases the extension alias table
   * @return the service's configuration, with a start-up time of 10 s
   */
  public static ServiceConfigProperties mapService(String folder, File dataFile, Map<String, String> aliases)
      throws Exception {
    // Each call writes a new file, so services from different tests never share a configuration.
    Path config = Files.createTempFile(HOME, "service", ".xml");
    // With service capabilities Map only, Query on the server object is refused while the
    // FeatureServer extension allows it.
    Files.writeString(config, "<Service><MaxUsageTime>1</MaxUsageTime><Capabilities>Map</Capabilities>"
        + "<Properties><FilePath>" + dataFile + "</FilePath><Map>map of the world</Map><Query>all features</Query></Properties>"
        + "<Extensions><Extension><TypeName>FeatureServer</TypeName><Enabled>true</Enabled><Capabilities>Query</Capabilities>"
        + "<Properties><Query>editable features</Query><Create>created</Create></Properties></Extension>"
        + "<Extension><TypeName>KmlServer</TypeName><Enabled>false</Enabled><Properties><Kml>kml</Kml></Properties></Extension>"
        + "</Extensions></Service>");
    ServiceConfigProperties properties = new ServiceConfigProperties(folder, "World", "MapServer", SO_CLSID, config.toString());
    properties.setExtAliasTable(aliases);
    properties.setMaxStartupTime(10);
    return properties;
  }

  /** @return a new data file */
  public static File dataFile() throws Exception {
    // The file exists when returned; tests delete it to make the service's data go missing.
    return Files.createTempFile(HOME, "world", ".msd").toFile();
  }

  /** @return the server directories, with a job registry in the home */
  public static List<ServerDirectory> dirs() {
    // The service tests expect a jobregistry folder to be created under this directory.
    return List.of(new ServerDirectory(HOME.resolve("jobs").toString(), ServerDirectoryType.JOBREGISTRY));
  }
}
