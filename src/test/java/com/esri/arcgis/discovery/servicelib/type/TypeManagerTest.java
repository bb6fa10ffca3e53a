/*
 * Checks the TypeManager registry: lookups of service types and of extension types under their
 * parent service, the JSON form of extension info, and an XML round trip of ServiceTypeInfo. It
 * also checks that unknown types give null and that a definition without a Name element is
 * refused.
 */
package com.esri.arcgis.discovery.servicelib.type;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.GISServiceTypes;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class TypeManagerTest {

  @Test
  void looksUpServiceAndExtensionTypes() throws Exception {
    TypeManager types = TypeManager.getTypeManager();
    // Types are looked up by the string form of the GISServiceTypes constant.
    ServiceTypeInfo map = types.getServiceTypeInfo(GISServiceTypes.MapServer.toString());
    assertEquals("Map Service", map.getDisplayName());
    assertEquals("esriCarto.MapServerConfigurationFactory", map.getConfigFactoryCLSID());
    assertEquals("1000", map.getTypeProperty("MaxRecordCount"));
    // Extension lookup is scoped by parent service: FeatureServer is found under MapServer but
    // gives null under GeometryServer.
    ExtensionTypeInfo feature = types.getExtensionTypeInfo(map.getName(), GISServiceTypes.FeatureServer.toString());
    assertEquals("MapServer", feature.getParentServiceType());
    // Object property names use a lowercase key, "maxRecordCount", separate from the type property
    // "MaxRecordCount".
    assertEquals("1000", feature.getAllObjectProperties().get("maxRecordCount").defaultValue);
    assertEquals(0, feature.getMaxUploadFileSize());
    assertEquals("zip,jpg,png", feature.getAllowedUploadFileTypes());
    // The expected upload size differs by type: 0 for FeatureServer, -1 for GeometryServer.
    assertEquals(-1, types.getServiceTypeInfo(GISServiceTypes.GeometryServer.toString()).getMaxUploadFileSize());
    assertNotNull(types.getServiceTypeInfo(GISServiceTypes.GeoDataServer.toString()));

    JSONObject json = feature.toJSON();
    assertEquals("FeatureServer", json.getString("name"));
    assertEquals("esriCarto.FeatureServer", json.getString("clsid"));
    // The info object carries the default web capabilities as one comma-separated string.
    assertEquals("Query,Create,Update,Delete,Uploads,Editing", json.getJSONObject("info").getString("DefaultWebCapabilities"));

    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    // The copy is rebuilt from an element written into a fresh document, so equal fields show that
    // the XML form keeps the class IDs and both property maps.
    ServiceTypeInfo copy = new ServiceTypeInfo(map.toXMLElement(doc));
    assertEquals(map.getTypeCLSID(), copy.getTypeCLSID());
    assertEquals(map.getConfigFactoryCLSID(), copy.getConfigFactoryCLSID());
    assertEquals(map.getAllTypeProperties(), copy.getAllTypeProperties());
    assertEquals(map.getAllInfoProperties(), copy.getAllInfoProperties());
  }

  @Test
  void anUnknownTypeGivesNull() {
    assertNull(TypeManager.getTypeManager().getServiceTypeInfo("NoServer"));
    assertNull(TypeManager.getTypeManager().getExtensionTypeInfo("GeometryServer", "FeatureServer"));
  }

  @Test
  void aDefinitionNeedsAName() throws Exception {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    // assertThrowsExactly requires a plain Exception, not a subclass, for a type element with no
    // Name child.
    Exception e = assertThrowsExactly(Exception.class, () -> new ServiceTypeInfo(doc.createElement(ServiceTypeInfo.TAG_SERVICE_TYPE)));
    assertEquals("Type definition has no Name element.", e.getMessage());
  }
}
