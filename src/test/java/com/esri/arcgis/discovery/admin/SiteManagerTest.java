/*
 * Checks that the first SiteManager.getInstance call on an empty home creates and connects a site,
 * and that leaving and reopening it finds the same stored site. Both tests share one temporary
 * home, passed in through the AGSSERVER system property before any instance exists. Because of
 * this, the ordered second test works on the site the first one created.
 */
package com.esri.arcgis.discovery.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Order is required, because test 2 reopens the site that test 1 created.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SiteManagerTest {

  @TempDir
  static Path home;

  @BeforeAll
  static void setHome() {
    // This is set before the first getInstance call, which happens in test 1 right after it checks
    // that nothing is connected.
    System.setProperty("AGSSERVER", home.toString());
  }

  @AfterAll
  static void leaveSite() throws Exception {
    SiteManager.getInstance().disconnectFromSite();
  }

  @Test
  @Order(1)
  void firstStartWritesTheConnectionAndStampsAFreshStore() throws Exception {
    assertFalse(ConfigStoreFactory.isConnected());
    SiteManager site = SiteManager.getInstance();
    assertTrue(ConfigStoreFactory.isConnected());
    assertTrue(site.isSiteConfigured());
    ConfigStore store = site.getConfigStore();
    assertNotNull(store.getSitePassword());
    assertNotNull(store.getTokenManagerConfig());
    // A fresh store holds five server directories. Test 2 checks that reopening does not add them
    // again.
    assertEquals(5, store.getAllServerDirs().length);
    ServerDirectory[] kml = site.getSystemManager().getAllDirectories(ServerDirectoryType.KML);
    assertEquals(1, kml.length);
    assertTrue(new File(kml[0].getDirectoryPath()).isDirectory());
    // a store opened from the connection file, as every other caller opens it, is the same site
    assertEquals(store.getSiteKey(), ConfigStoreFactory.getConfigStore().getSiteKey());
  }

  @Test
  @Order(2)
  void reopeningAfterLeavingFindsTheSameSiteWithoutStampingItAgain() throws Exception {
    SiteManager site = SiteManager.getInstance();
    String key = site.getConfigStore().getSiteKey();
    String password = site.getConfigStore().getSitePassword();
    // Disconnecting drops the connection, so the next getInstance call builds a new manager from
    // what was stored.
    site.disconnectFromSite();
    assertFalse(ConfigStoreFactory.isConnected());

    SiteManager reopened = SiteManager.getInstance();
    assertNotSame(site, reopened);
    assertEquals(key, reopened.getConfigStore().getSiteKey());
    assertEquals(password, reopened.getConfigStore().getSitePassword());
    // There is still one cache directory, so reopening did not stamp the directories a second
    // time.
    assertEquals(1, reopened.getSystemManager().getAllDirectories(ServerDirectoryType.CACHE).length);
  }
}
