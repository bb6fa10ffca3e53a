/*
 * Checks the log-file limiter's cleanup pass against a test site whose log settings start at a
 * 2-day age limit and 2 error reports. The log service observer is loaded first so the admin
 * logger is set up, and then the limiter is started. Each test calls run() by hand for one pass
 * over files back-dated with setLastModified. The tests share the log folder and run in @Order
 * sequence, so the second sees the reports the first left.
 */
package com.esri.arcgis.discovery.admin.plugins;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.logs.LogManager;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LogFileLimiterTest {

  @TempDir
  static Path home;
  static String logs;
  static LogServiceObserver logService = new LogServiceObserver();
  static LogFileLimiter limiter = new LogFileLimiter();

  @BeforeAll
  static void openSite() throws Exception {
    TestSite.open(home);
    logs = PathFinder.getDefaultLogHomeDir();
    // The arguments after the folder are level, maximum file age in days and maximum error report
    // count, here 2 days and 2 reports.
    SiteManager.getInstance().getConfigStore().putLogConfig(new LogConfig(logs, Level.WARNING, 2, 2, null));
    NodeAgent.load(logService).beforeStart();
    NodeAgent.load(limiter).start();
  }

  @AfterAll
  static void closeSite() throws Exception {
    limiter.stop();
    logService.afterStop();
    TestSite.close();
  }

  /**
   * Creates an empty file under the log home, with its parent folders, dated the given number of
   * days back so the limiter's age check sees it as that old.
   */
  private static File file(String path, int days) throws Exception {
    File f = new File(logs, path);
    f.getParentFile().mkdirs();
    f.createNewFile();
    f.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
    return f;
  }

  @Test
  @Order(1)
  void deletesTheOldestErrorReportsAndOldLogsAndRollsTheLiveLog() throws Exception {
    // Three reports aged 5, 4 and 3 days against a limit of 2, so only the oldest, r1, should be
    // removed.
    File[] reports = { file("errorreports/r1", 5), file("errorreports/r2", 4), file("errorreports/r3", 3) };
    File old = file("services/Folder/Old.MapServer.log", 3);
    File recent = file("server/recent.log", 1);
    // Logging one warning makes the admin logger's handler open server/admin.log before the file
    // is back-dated below.
    NodeAgent.CONTEXT.getLogger().log(Level.WARNING, NodeAgentLogCode.MACHINE_NAME_CHANGED, "A", "B");
    File live = file("server/admin.log", 3); // the live log: its handler holds its lock file, as old as the log
    file("server/admin.log.lck", 3);
    // First pass: the 3-day log goes together with its now empty folder, the 1-day log stays, and
    // the live log is kept while its lock file is removed.
    limiter.run();
    assertFalse(reports[0].exists());
    assertTrue(reports[1].exists() && reports[2].exists());
    assertFalse(old.getParentFile().exists());
    assertTrue(recent.exists());
    assertTrue(live.exists());
    assertFalse(new File(live + ".lck").exists());
    // With its lock file gone the log no longer counts as live, so a second pass deletes it for
    // its age.
    limiter.run();
    assertFalse(live.exists());
  }

  @Test
  @Order(2)
  void takesTheNewLimitsWhenTheSiteChangesItsLogSettings() throws Exception {
    // New limits of 5 days and 1 report reach the running limiter through the site's settings
    // update: the 3-day file now stays and the two remaining reports drop to one.
    new LogManager().updateLogSettingsLocal(new LogConfig(logs, Level.WARNING, 5, 1, null));
    File kept = file("server/kept.log", 3);
    limiter.run();
    assertEquals(1, new File(logs, "errorreports").list().length);
    assertTrue(kept.exists());
  }
}
