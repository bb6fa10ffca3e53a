/*
 * Checks the rule that decides whether to start the web server, given which protocols are down and
 * which the site's security configuration accepts. The constructor takes two down flags, HTTP
 * first and HTTPS second; httpUpHttpsDown shows this, since only (false, true) answers true.
 */
package com.esri.arcgis.discovery.admin.plugins.helpers;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebServerAvailabilityTest {

  @TempDir
  static Path home;
  static ConfigStore store;

  @BeforeAll
  static void openSite() throws Exception {
    store = TestSite.open(home).getConfigStore();
  }

  @AfterAll
  static void closeSite() throws Exception {
    TestSite.close();
  }

  // the site's security configuration as the store gives it back
  private static SecurityConfig site(String protocol) throws Exception {
    // Storing and reading back makes the test use each configuration in the form the store returns
    // it.
    store.putSecurityConfig(new SecurityConfig(protocol));
    return store.getSecurityConfig();
  }

  @Test
  void startsTheWebServerOnlyWhenEveryProtocolTheSiteAcceptsIsDown() throws Exception {
    // Read before any put, the store's default configuration acts as accepting both protocols in
    // the checks below.
    SecurityConfig both = store.getSecurityConfig();
    SecurityConfig https = site("HTTPS");
    SecurityConfig http = site("HTTP");
    WebServerAvailability httpDown = new WebServerAvailability(true, false);
    WebServerAvailability httpsDown = new WebServerAvailability(false, true);
    WebServerAvailability allDown = new WebServerAvailability(true, true);

    // With no configuration, HTTP being down alone is enough to start the server, but HTTPS being
    // down alone is not.
    assertTrue(httpDown.shouldStartWebServer(null));
    assertFalse(httpsDown.shouldStartWebServer(null));
    // A site limited to one protocol starts the server when exactly that protocol is down; a site
    // accepting both needs both down.
    assertTrue(httpsDown.shouldStartWebServer(https));
    assertFalse(httpDown.shouldStartWebServer(https));
    assertTrue(httpDown.shouldStartWebServer(http));
    assertFalse(httpsDown.shouldStartWebServer(http));
    assertFalse(httpDown.shouldStartWebServer(both));
    assertFalse(httpsDown.shouldStartWebServer(both));
    assertTrue(allDown.shouldStartWebServer(both));
    assertTrue(httpsDown.httpUpHttpsDown());
    assertFalse(allDown.httpUpHttpsDown());
  }
}
