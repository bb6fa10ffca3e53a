/*
 * Tests the log service observer's lifecycle against a temporary site. beforeStart builds the log
 * service from the site's stored log settings or re-applies them, and afterStop removes the
 * service's MXBean. Each check reads the settings through the shared admin logger in NodeAgent, so
 * it sees what the service applied last. An upgrade changes the level in force until afterStart.
 */
package com.esri.arcgis.discovery.admin.plugins;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LogServiceObserverTest {

  @TempDir
  static Path home;
  static ConfigStore store;
  static String logs;

  @BeforeAll
  static void openSite() throws Exception {
    store = TestSite.open(home).getConfigStore();
    logs = PathFinder.getDefaultLogHomeDir();
  }

  @AfterAll
  static void closeSite() throws Exception {
    TestSite.close();
  }

  /**
   * Stores settings with the given level, a 30-day age and 5 reports, then loads a new observer so
   * that it reads them.
   */
  private static LogServiceObserver load(Level level) throws Exception {
    store.putLogConfig(new LogConfig(logs, level, 30, 5, null));
    return NodeAgent.load(new LogServiceObserver());
  }

  // the settings in force: the loggers read what the log service wrote last
  private static LogConfig inForce() throws Exception {
    return NodeAgent.CONTEXT.getLogger().getConfig();
  }

  @Test
  @Order(1)
  void createsTheLogServiceFromTheSitesSettingsReconfiguresItOnStartAndDestroysItAfterStop() throws Exception {
    String etc = PathFinder.getEtcDir(false);
    // Before any observer runs, no log service MXBean is registered for the etc folder.
    assertNull(LogService.getLogServiceMXBean(etc));
    LogServiceObserver observer = load(Level.INFO);
    assertTrue(observer.beforeStart());
    assertNotNull(LogService.getLogServiceMXBean(etc));
    assertEquals(Level.INFO, inForce().getLogLevel());
    assertEquals(30, inForce().getMaxLogFileAge());
    // Starting also creates the errorreports folder under the log home.
    assertTrue(new File(logs, "errorreports").isDirectory());
    // A second observer's beforeStart re-applies the stored settings to the existing service, so
    // the level becomes FINE.
    load(Level.FINE).beforeStart();
    assertEquals(Level.FINE, inForce().getLogLevel());
    observer.afterStop();
    assertNull(LogService.getLogServiceMXBean(etc));
  }

  @Test
  @Order(2)
  void anUpgradeRaisesALowerLevelToVerboseUntilAfterStartAndTakesTheDefaultsForAHigherOne() throws Exception {
    LogServiceObserver observer = load(Level.INFO);
    // upgrade() lifts the stored INFO level to VERBOSE but keeps the stored 30-day age;
    // beforeStart keeps VERBOSE, and only afterStart restores INFO.
    observer.upgrade();
    assertEquals(Level.VERBOSE, inForce().getLogLevel());
    assertEquals(30, inForce().getMaxLogFileAge());
    observer.beforeStart();
    assertEquals(Level.VERBOSE, inForce().getLogLevel());
    observer.afterStart();
    assertEquals(Level.INFO, inForce().getLogLevel());
    // With DEBUG stored, the upgrade ignores the stored settings and applies WARNING with a 90-day
    // age instead.
    load(Level.DEBUG).upgrade();
    assertEquals(Level.WARNING, inForce().getLogLevel());
    assertEquals(90, inForce().getMaxLogFileAge());
    // afterStop on the first observer tears down the service that the second observer
    // reconfigured.
    observer.afterStop();
  }
}
