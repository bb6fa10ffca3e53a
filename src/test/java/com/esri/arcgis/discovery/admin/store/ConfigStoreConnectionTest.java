/*
 * Checks the config-store connection: the default connection file written under a temporary
 * AGSSERVER home, a JSON round trip including the site stamp and status, and how a connection
 * without a store class compares, is written to a file and is read back. It also checks that a
 * connection file missing its connection string is rejected with a message naming the missing key.
 */
package com.esri.arcgis.discovery.admin.store;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.store.file.FSConfigStore;
import com.esri.arcgis.discovery.util.PathFinder;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigStoreConnectionTest {

  @TempDir
  static Path home;

  @BeforeAll
  static void setHome() {
    System.setProperty("AGSSERVER", home.toString());
  }

  @Test
  void theConnectionFileIsWrittenReadAndDeleted() throws Exception {
    // Creating the default connection makes the factory report a connection, to a file-system
    // store rooted at the default config-store directory. Deleting it turns that off again.
    ConfigStoreFactory.createDefaultConnection();
    assertTrue(ConfigStoreFactory.isConnected());
    ConfigStoreConnection conn = ConfigStoreFactory.getConfigStoreConnection();
    assertEquals(ConfigStoreType.FILESYSTEM, conn.getType());
    assertEquals(FSConfigStore.class.getName(), conn.getConfigStoreClass());
    assertEquals(PathFinder.getDefaultConfigStoreDir(true), conn.getConnectionString());
    assertTrue(ConfigStoreFactory.getConfigStore() instanceof FSConfigStore);
    ConfigStoreFactory.deleteConfigStoreConnection();
    assertFalse(ConfigStoreFactory.isConnected());
  }

  @Test
  void aConnectionGoesToJsonAndBack() throws Exception {
    // This only builds a connection object and writes no file, so it does not interfere with the
    // file checked in the first test.
    ConfigStoreConnection conn = ConfigStoreFactory.getDefaultConnection(true);
    conn.setSiteStamp("stamp");
    conn.setStatus("ready");
    ConfigStoreConnection back = ConfigStoreConnection.fromJSONString(ConfigStoreConnection.toJSON(conn).toString());
    assertEquals(conn.getType(), back.getType());
    assertEquals(conn.getConnectionString(), back.getConnectionString());
    assertEquals(conn.getConfigStoreClass(), back.getConfigStoreClass());
    assertEquals("stamp", back.getSiteStamp());
    assertEquals("ready", back.getStatus());

    JSONObject json = ConfigStoreConnection.toJSON(conn);
    json.remove(ConfigStoreConnection.CLASS);
    ConfigStoreConnection noClass = ConfigStoreConnection.fromJSONString(json.toString());
    // Without the class the connection no longer equals the original, but two parses of the same
    // JSON are equal.
    assertFalse(conn.equals(noClass));
    assertTrue(noClass.equals(ConfigStoreConnection.fromJSONString(json.toString())));
    File file = home.resolve("noclass.xml").toFile();
    // The class-less connection can be written and read back from a file, keeping the connection
    // string with a null class.
    noClass.writeToFile(file.getPath());
    ConfigStoreConnection read = new ConfigStoreConnection(file.getPath());
    assertEquals(conn.getConnectionString(), read.getConnectionString());
    assertNull(read.getConfigStoreClass());
  }

  @Test
  void aMissingKeyInTheFileIsNamed() throws Exception {
    Properties props = ConfigStoreFactory.getDefaultConnection(true).toProperties();
    props.remove(ConfigStoreConnection.CONNECTION_STRING);
    File file = home.resolve("conn.xml").toFile();
    try (FileOutputStream out = new FileOutputStream(file)) {
      props.storeToXML(out, null);
    }
    // Reading a properties file that lacks the connection string throws IllegalArgumentException
    // with that key in the message.
    Exception e = assertThrows(IllegalArgumentException.class, () -> new ConfigStoreConnection(file.getPath()));
    assertTrue(e.getMessage().contains(ConfigStoreConnection.CONNECTION_STRING), e.getMessage());
  }
}
