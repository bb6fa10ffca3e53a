package com.esri.arcgis.discovery.admin.plugins.helpers;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.security.SecurityConfig;

import org.junit.jupiter.api.Test;

class WebServerAvailabilityTest {

  @Test
  void startsTheWebServerOnlyWhenEveryProtocolTheSiteAcceptsIsDown() {
    SecurityConfig https = new SecurityConfig("HTTPS");
    SecurityConfig http = new SecurityConfig("HTTP");
    SecurityConfig both = new SecurityConfig("HTTP_AND_HTTPS");
    WebServerAvailability httpDown = new WebServerAvailability(true, false);
    WebServerAvailability httpsDown = new WebServerAvailability(false, true);
    WebServerAvailability allDown = new WebServerAvailability(true, true);

    assertTrue(httpDown.shouldStartWebServer(null));
    assertFalse(httpsDown.shouldStartWebServer(null));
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
