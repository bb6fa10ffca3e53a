/*
 * Checks that a service logger reads the JSON log config from the etc directory and writes
 * messages to a per-service file under the log directory. It writes statistics to a per-host file
 * under the stats directory. When the config file becomes unparsable, the logger falls back to the
 * default settings.
 */
package com.esri.arcgis.discovery.logging;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.servicelib.impl.ServiceLibLogCode;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggerTest {

  @Test
  void appliesSettingsWithoutStatisticsAndDefaultsForAMalformedFile(@TempDir Path home) throws Exception {
    // All three directories live inside the temporary home, so nothing is written outside it.
    String etc = home.resolve("etc").toString(), logs = home.resolve("logs").toString(), stats = home.resolve("stats").toString();
    Path configFile = Path.of(PathFinder.getLogConfigFilePath(etc));
    Files.createDirectories(configFile.getParent());
    // The JSON has no statistics section, which is why getStatConfig is null below, yet STAT
    // entries still go to the stats directory passed to getLogger.
    Files.writeString(configFile, "{\"logDir\":\"" + logs + "\",\"logLevel\":\"FINE\",\"maxLogFileAge\":30,\"maxErrReportFileCount\":5}");
    Logger logger = LoggerFactory.getLogger("F/S.MapServer", logs, etc, stats);
    logger.log(Level.FINE, ServiceLibLogCode.SO_SHUTTING_DOWN, "F/S.MapServer");
    // The folder part of "F/S.MapServer" becomes a subdirectory: the log is written to
    // services/F/S.MapServer.log.
    assertTrue(Files.readString(Path.of(logs, "services", "F", "S.MapServer.log")).contains("Shutting down service F/S.MapServer."));
    assertNull(logger.getConfig().getStatConfig());
    logger.log(Level.STAT, StatLogCode.USAGE_TIME, 0.25, new String[0]);
    // Statistics go to services/<folder>/<service>/ with a file named after the fully qualified
    // local host name.
    File statFile = new File(stats, "services/F/S.MapServer/" + AGSIPUtil.getFQLocalHost() + ".log");
    assertTrue(Files.readString(statFile.toPath()).contains("USAGE_TIME\t0.25"));

    // a file caught half written
    Files.writeString(configFile, "{\"logDir\":\"" + logs + "\",\"logLevel\":\"FI");
    // Moves the modification time 2000 ms forward so the rewritten file counts as newer than the
    // settings already loaded; the next log call then reads it.
    configFile.toFile().setLastModified(configFile.toFile().lastModified() + 2000);
    logger.log(Level.SEVERE, ServiceLibLogCode.SO_SHUTTING_DOWN, "F/S.MapServer");
    // The truncated JSON does not keep the previous FINE level; the logger drops back to the
    // default WARNING.
    assertEquals(Level.WARNING, logger.getConfig().getLogLevel());
  }
}
