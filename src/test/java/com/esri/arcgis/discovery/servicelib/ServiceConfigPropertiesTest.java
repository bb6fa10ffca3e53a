/*
 * Covers ServiceConfigProperties: loading values from the fixture's XML configuration file,
 * normalising the folder, and refusing a null service name.
 */
package com.esri.arcgis.discovery.servicelib;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.servicelib.impl.ServiceLibLogCode;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ServiceConfigPropertiesTest {

  @Test
  void readsTheConfigurationFile() throws Exception {
    File data = ServiceFixture.dataFile();
    // A folder of "/" reads back as null, the same as a service at the root.
    ServiceConfigProperties p = ServiceFixture.mapService("/", data, Map.of());
    assertNull(p.getFolder());
    assertEquals(1, p.getMaxUsageTime());
    assertEquals("Map", p.getServiceCapabilities());
    // Service properties come only from the top-level Properties element; extension properties are
    // kept per extension and do not mix with them.
    assertEquals(Map.of("FilePath", data.toString(), "Map", "map of the world", "Query", "all features"), p.getServiceProperties());
    // Only the enabled FeatureServer is listed; the fixture's disabled KmlServer is left out.
    assertArrayEquals(new String[] {"FeatureServer"}, p.getAllExtensionNames());
    assertEquals("Query", p.getExtensionCapabilties("FeatureServer"));
    assertEquals(Map.of("Query", "editable features", "Create", "created"), p.getExtensionProperties("FeatureServer"));
  }

  @Test
  void keepsAFolderAndDropsAnEmptyOne() {
    assertEquals("Sub", new ServiceConfigProperties("Sub", "World", "MapServer", "c").getFolder());
    // An empty folder string is dropped to null, just as "/" is.
    assertNull(new ServiceConfigProperties("", "World", "MapServer", "c").getFolder());
  }

  @Test
  void refusesAMissingName() {
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new ServiceConfigProperties("Sub", null, "MapServer", "c"));
    // The message parameter 1 is the position of the name among the arguments, with the folder at
    // position 0.
    assertEquals(ServiceLibLogCode.ARGUMENT_NULL.params(1).message(), e.getMessage());
  }
}
