/*
 * Round-trips ServiceConfigProperties through an IPropertySet and back. It checks that folder,
 * name, type and service and extension properties survive, that a root service keeps a null
 * folder, and that a set without server-object properties is refused.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.servicelib.ServiceFixture;
import com.esri.arcgis.system.IPropertySet;
import com.esri.arcgis.system.PropertySet;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PropertySetConverterTest {

  @Test
  void convertsServicePropertiesAndBack() throws Exception {
    File data = ServiceFixture.dataFile();
    ServiceConfigProperties p = ServiceFixture.mapService("Sub", data, Map.of("FeatureServer", "esriCarto.FeatureServer"));
    IPropertySet set = PropertySetConverter.toPropertySet(p);
    // The reverse conversion receives the server object class ID as its own argument, next to the
    // set.
    ServiceConfigProperties back = PropertySetConverter.toServiceConfigProperties(ServiceFixture.SO_CLSID, set);
    assertEquals("Sub", back.getFolder());
    assertEquals("World", back.getServiceName());
    assertEquals("MapServer", back.getServiceType());
    assertEquals(p.getServiceProperties(), back.getServiceProperties());
    // Extension properties are compared per extension, so they must come back under the same
    // extension name.
    assertEquals(p.getExtensionProperties("FeatureServer"), back.getExtensionProperties("FeatureServer"));
  }

  @Test
  void aRootServiceComesBackWithoutFolder() throws Exception {
    // A null folder goes in and comes back as null, not as an empty string.
    ServiceConfigProperties back = PropertySetConverter.toServiceConfigProperties("c",
        PropertySetConverter.toPropertySet(new ServiceConfigProperties(null, "World", "MapServer", "c")));
    assertNull(back.getFolder());
    assertEquals("World", back.getServiceName());
  }

  @Test
  void refusesAPropertySetWithoutTheServerObject() {
    // An empty PropertySet has no server-object section, and the error message names it.
    Exception e = assertThrows(Exception.class, () -> PropertySetConverter.toServiceConfigProperties("c", new PropertySet()));
    assertTrue(e.getMessage().contains("ServerObject properties"), e.getMessage());
  }
}
