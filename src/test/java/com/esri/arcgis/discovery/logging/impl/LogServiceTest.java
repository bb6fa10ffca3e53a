/*
 * Follows the log service registered for one etc directory through its whole life: it is created
 * once, gains a listener, applies a site-wide config pushed through LogManager, resets its current
 * log, is reconfigured directly, and is then destroyed. The admin logger is created before the
 * service exists, and the test checks that its config follows whatever the service applies. The
 * listener receives each change as an AttributeChangeNotification whose new value is the applied
 * LogConfig.
 */
package com.esri.arcgis.discovery.logging.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.logs.LogManager;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.management.AttributeChangeNotification;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.Notification;
import javax.management.NotificationListener;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogServiceTest {

  @AfterAll
  static void leaveSite() throws Exception {
    SiteManager.getInstance().disconnectFromSite();
  }

  @Test
  void theLogServiceOfTheEtcDirectoryAppliesTheSiteSettingsUntilItIsDestroyed(@TempDir Path home) throws Exception {
    // Must be set before any PathFinder call, so that the etc, log and stats directories all
    // resolve under the temporary home.
    System.setProperty("AGSSERVER", home.toString());
    String etc = PathFinder.getEtcDir(false), logs = PathFinder.getDefaultLogHomeDir(), stats = PathFinder.getDefaultStatsDir();
    Logger admin = LoggerFactory.getAdminLogger(logs, etc, stats);
    File adminLog = new File(logs, "server" + File.separator + "admin.log");
    // No service has been registered for this etc directory yet, so the lookup gives null.
    assertNull(LogService.getLogServiceMXBean(etc));
    long before = System.currentTimeMillis();
    // The service starts from the default config, and a second create for the same directory is
    // refused with the JMX InstanceAlreadyExistsException.
    LogServiceLoader.createLogService(LogConfig.defaultLogConfig(logs, stats), PathFinder.getLogConfigFilePath(), logs, stats);
    assertThrows(InstanceAlreadyExistsException.class, () -> LogServiceLoader.createLogService(
        LogConfig.defaultLogConfig(logs, stats), PathFinder.getLogConfigFilePath(), logs, stats));
    final List<LogConfig> changes = new ArrayList<LogConfig>();
    // Collects the new config from each change notification; the size checks later show which
    // configure paths notify listeners.
    NotificationListener listener = new NotificationListener() {
      public void handleNotification(Notification n, Object handback) {
        changes.add((LogConfig) ((AttributeChangeNotification) n).getNewValue());
      }
    };
    // Registers the listener and returns the bean in a single call.
    LogServiceMXBean service = LogService.getLogServiceMXBean(listener, etc);
    assertTrue(service.getStartupTime() >= before && service.getStartupTime() <= System.currentTimeMillis());
    admin.log(Level.FINE, AgsadminLogCode.METRIC_CREATED, "m1");
    // The default level is WARNING, so a FINE message writes nothing and admin.log is not even
    // created.
    assertFalse(adminLog.exists());

    // the site's settings, as a renamed machine applies them again
    String shared = home.resolve("shared").toString();
    // The site config sets level FINE, age 30, 5 error reports, and statistics in "shared" with a
    // sampling interval of 2.
    SiteManager.getInstance().getConfigStore().putLogConfig(new LogConfig(logs, Level.FINE, 30, 5, new StatConfig(shared, 2)));
    LogManager logManager = new LogManager();
    // Reading the settings stored for a null machine and applying them locally produces exactly
    // one notification and updates the admin logger's live config.
    logManager.updateLogSettingsLocal(logManager.getLogSettingsOnMachine(null));
    assertEquals(1, changes.size());
    assertEquals(5, changes.get(0).getMaxErrReportFileCount());
    assertEquals(Level.FINE, admin.getConfig().getLogLevel());
    assertEquals(2, admin.getConfig().getStatConfig().getSamplingInterval());
    admin.log(Level.FINE, AgsadminLogCode.METRIC_CREATED, "m1");
    // With the level now FINE, the same message that was dropped at the start reaches admin.log.
    assertTrue(Files.readString(adminLog.toPath()).contains(AgsadminLogCode.METRIC_CREATED.params("m1").message()));
    // This logger takes its statistics directory from the applied config ("shared"), not from the
    // stats argument passed here.
    LoggerFactory.getLogger("F/S.MapServer", logs, etc, stats).log(Level.STAT, StatLogCode.USAGE_TIME, 0.25, new String[0]);
    File statFile = new File(shared, "services/F/S.MapServer/" + AGSIPUtil.getFQLocalHost() + ".log");
    assertTrue(Files.readString(statFile.toPath()).contains("USAGE_TIME\t0.25"));

    // A .lck file sits beside admin.log while the log is open; resetCurrentLog removes it, and the
    // next message reopens and writes the log.
    File lock = new File(adminLog.getPath() + ".lck");
    assertTrue(lock.exists());
    service.resetCurrentLog();
    assertFalse(lock.exists());
    admin.log(Level.SEVERE, AgsadminLogCode.METRIC_CREATED, "m2");
    assertTrue(Files.readString(adminLog.toPath()).contains(AgsadminLogCode.METRIC_CREATED.params("m2").message()));

    // Once the listener is removed, configure still reaches the loggers but no longer notifies it:
    // the count stays at 1, WARNING returns, and statistics return to the default directory.
    LogService.removeLogServiceListener(listener, etc);
    service.configure(LogConfig.defaultLogConfig(logs, stats));
    assertEquals(1, changes.size());
    assertEquals(Level.WARNING, admin.getConfig().getLogLevel());
    assertEquals(stats, admin.getConfig().getStatConfig().getStatisticsDir());

    // Destroying the service unregisters it, so both lookups give null and a second destroy throws
    // InstanceNotFoundException.
    LogServiceLoader.destroyLogService(etc);
    assertNull(LogService.getLogServiceMXBean(etc));
    assertNull(LogService.getLogServiceMXBean(listener, etc));
    assertThrows(InstanceNotFoundException.class, () -> LogServiceLoader.destroyLogService(etc));
  }
}
