/*
 * Checks that an identity store config survives a JSON round trip, and that JSON giving only a
 * type yields no class name and no properties.
 */
package com.esri.arcgis.discovery.admin.security;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class IdentityStoreConfigTest {

  @Test
  void jsonRoundTripWithAndWithoutClassName() {
    IdentityStoreConfig custom = new IdentityStoreConfig(IdentityStoreType.CUSTOM, Map.of("url", "ldap://localhost"), "a.b.MyStore");
    // Parsing the serialized text makes the checks run on the JSON string rather than on the
    // object toJSON returned.
    JSONObject json = new JSONObject(custom.toJSON().toString());
    assertEquals("CUSTOM", json.getString(IdentityStoreConfig.TYPE));
    assertEquals("ldap://localhost", json.getJSONObject(IdentityStoreConfig.PROPERTIES).getString("url"));
    assertEquals(custom, IdentityStoreConfig.fromJSONString(json.toString()));

    // Only the type is given, so the class name stays null and the property map is empty rather
    // than null.
    IdentityStoreConfig plain = IdentityStoreConfig.fromJSONString("{\"type\":\"BUILTIN\"}");
    assertNull(plain.getClassName());
    assertTrue(plain.getAllProperties().isEmpty());
  }
}
