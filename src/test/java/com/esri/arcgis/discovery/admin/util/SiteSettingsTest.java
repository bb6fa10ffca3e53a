/*
 * Tests two site-driven helpers, cookie creation and upload-extension checks, against a site
 * opened in a temporary server home. The class-wide setup points the site at a temporary directory
 * before the site manager is first obtained, and the teardown disconnects from it. Both tests
 * write into the same config store, a security config in one and system properties in the other,
 * and nothing resets the store between them.
 */
package com.esri.arcgis.discovery.admin.util;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.system.SystemProperties;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SiteSettingsTest {

  @TempDir
  static Path home;

  @BeforeAll
  static void openSite() throws Exception {
    // Set before SiteManager.getInstance, so the site is opened under the temporary directory
    // rather than a real server home.
    System.setProperty("AGSSERVER", home.toString());
    SiteManager.getInstance();
  }

  @AfterAll
  static void leaveSite() throws Exception {
    SiteManager.getInstance().disconnectFromSite();
  }

  @Test
  void cookiesAreHttpOnlyAndSecureOnlyWhenTheSiteTakesHttpsAlone() throws Exception {
    // With no HTTPS-only security config stored yet, the two-argument form gives an HttpOnly
    // cookie with a max age of 3600 seconds and no Secure flag.
    Cookie cookie = CookieFactory.createNewCookie("agstoken", "t");
    assertTrue(cookie.isHttpOnly());
    assertEquals(3600, cookie.getMaxAge());
    assertFalse(cookie.getSecure());
    // Passing false gives a max age of -1, which the servlet Cookie treats as a session cookie
    // that is not stored persistently.
    assertEquals(-1, CookieFactory.createNewCookie("agstoken", "t", false).getMaxAge());

    // Storing a security config with protocol "HTTPS" turns on Secure for every cookie created
    // after this point, so this step must come before the Secure assertions.
    SiteManager.getInstance().getConfigStore().putSecurityConfig(new SecurityConfig("HTTPS"));
    assertTrue(CookieFactory.createNewCookie("agstoken", "t").getSecure());
    cookie = CookieFactory.createNewCookie("agstoken", "t", true);
    assertTrue(cookie.getSecure() && cookie.isHttpOnly());
    assertEquals(3600, cookie.getMaxAge());
    // The int overload sets the max age directly, 90 here, while the stored HTTPS config still
    // applies.
    assertEquals(90, CookieFactory.createNewCookie("agstoken", "t", 90).getMaxAge());

    List<Cookie> added = new ArrayList<Cookie>();
    // The proxy handler casts the first argument of whatever method is invoked to Cookie and
    // records it, so this only works while addCookieToResponse calls nothing on the response
    // except addCookie.
    HttpServletResponse response = (HttpServletResponse)Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> added.add((Cookie)args[0]));
    CookieFactory.addCookieToResponse("agstoken", "t", 120, response);
    assertEquals("t", added.get(0).getValue());
    assertTrue(added.get(0).getSecure() && added.get(0).isHttpOnly());
    assertEquals(120, added.get(0).getMaxAge());
  }

  @Test
  void uploadsPassWithAnExtensionFromTheDefaultListOrElseTheSystemProperty() throws Exception {
    // The default list is comma-separated text that may contain spaces and mixed case; the second
    // argument is the system-property key that can replace it.
    FileExtensionWhitelist whitelist = new FileExtensionWhitelist("sd, ZIP", "uploadFileExtensions");
    // Matching ignores case: "SD" passes against "sd", and in "tiles.v2.zip" only the last
    // extension, zip, is checked.
    whitelist.assertValidExtension("service.SD");
    whitelist.assertValidExtension("tiles.v2.zip");
    // A name with a foreign extension, no dot at all, or a trailing dot with an empty extension is
    // refused with the ITEMS_BLOCKED_BY_ADMIN message.
    for (String name : new String[] {"setup.exe", "README", "service."}) {
      AdminException e = assertThrows(AdminException.class, () -> whitelist.assertValidExtension(name));
      assertEquals(AgsadminLogCode.ITEMS_BLOCKED_BY_ADMIN.message(), e.getMessage());
    }
    // Once uploadFileExtensions is set, it replaces the default list rather than adding to it: exe
    // now passes and sd is refused.
    SiteManager.getInstance().getConfigStore().putSystemProperties(new SystemProperties("{\"uploadFileExtensions\":\"exe,msi\"}"));
    whitelist.assertValidExtension("setup.exe");
    assertThrows(AdminException.class, () -> whitelist.assertValidExtension("service.sd"));
  }
}
