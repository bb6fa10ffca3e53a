/*
 * Tests LicenseManager refusals. On a fresh site home with no key codes, every licensing query
 * throws an AdminException with an exact message. A second test sets os.name to Windows names and
 * checks which authorization message is chosen. Both tests restore what they change: the site is
 * disconnected, and os.name is reset.
 */
package com.esri.arcgis.discovery.admin.system;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.servicelib.type.ExtensionTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class LicenseManagerTest {

  @Test
  void withoutKeyCodesEveryJobIsRefused(@TempDir Path home) throws Exception {
    // A fresh temporary home means no key codes file exists.
    System.setProperty("AGSSERVER", home.toString());
    final LicenseManager lm = SiteManager.getInstance().getLicenseManger();
    try {
      assertFalse(lm.isLicensed("10.3"));
      assertRefused(AgsadminLogCode.SERVER_NOT_LICENSED.message(), () -> lm.readKeyCodesFile("10.3"));

      // The expected refusal is the Linux one naming the authorize tool under the ArcGIS home, so
      // this test assumes a non-Windows os.name.
      String refusal = AgsadminLogCode.MACHINE_INVALID_LICENSE_LINUX
          .params(PathFinder.getArcGISHomeDir() + "/tools/authorize").message();
      // Real type definitions from the type manager give the support and filter checks valid
      // inputs, so any refusal comes from licensing rather than bad arguments.
      final ServiceTypeInfo map = TypeManager.getTypeManager().getServiceTypeInfo(GISServiceTypes.MapServer.toString());
      final ExtensionTypeInfo feature = TypeManager.getTypeManager().getExtensionTypeInfo(map.getName(),
          GISServiceTypes.FeatureServer.toString());
      assertRefused(refusal, () -> lm.queryLicenses("10.3"));
      assertRefused(refusal, () -> lm.isServiceTypeSupported(map));
      assertRefused(refusal, () -> lm.isExtensionTypeSupported(feature));
      assertRefused(refusal, () -> lm.filterServiceTypes(new ServiceTypeInfo[] {map}));
      assertRefused(refusal, () -> lm.filterExtensionTypes(new ExtensionTypeInfo[] {feature}));
    } finally {
      SiteManager.getInstance().disconnectFromSite();
    }
  }

  @Test
  void onWindowsTheRefusalNamesTheAuthorizationWizard() {
    // Saved so the finally block can restore it; other tests read os.name too.
    String os = System.getProperty("os.name");
    try {
      // Windows 8 and Windows Server 2012 both map to the WIN_8 message, while Windows 10 gets the
      // general Windows message.
      System.setProperty("os.name", "Windows 8");
      assertRefused(AgsadminLogCode.MACHINE_INVALID_LICENSE_WIN_8.message(), LicenseManager::throwInvalidLicenseException);
      System.setProperty("os.name", "Windows Server 2012");
      assertRefused(AgsadminLogCode.MACHINE_INVALID_LICENSE_WIN_8.message(), LicenseManager::throwInvalidLicenseException);
      System.setProperty("os.name", "Windows 10");
      assertRefused(AgsadminLogCode.MACHINE_INVALID_LICENSE_WIN.message(), LicenseManager::throwInvalidLicenseException);
    } finally {
      System.setProperty("os.name", os);
    }
  }

  /**
   * Compares the exact message of the thrown AdminException, so any change in parameters or
   * wording fails the test.
   */
  private static void assertRefused(String message, Executable job) {
    assertEquals(message, assertThrows(AdminException.class, job).getMessage());
  }
}
