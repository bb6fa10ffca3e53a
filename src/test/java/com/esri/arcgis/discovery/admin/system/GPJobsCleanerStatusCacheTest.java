/*
 * Tests how GPJobsCleanerStatusCache decides whether a job directory has expired, using its status
 * and the age of its status file, and that a stored cache is read back by a new instance. Each job
 * is a subdirectory holding a status.dat file whose modification time is set back to simulate age.
 */
package com.esri.arcgis.discovery.admin.system;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GPJobsCleanerStatusCacheTest {

  static final long HOUR = 3600_000L;

  static {
    try {
      System.setProperty("AGSSERVER", Files.createTempDirectory("agshome").toString());
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  @TempDir
  Path serviceDir;

  /**
   * Writes the status as a single character whose code is the status number, then backdates the
   * file's modification time by the given age.
   */
  private void job(String name, int status, long age) throws Exception {
    File file = Files.createDirectories(serviceDir.resolve(name)).resolve("status.dat").toFile();
    Files.writeString(file.toPath(), String.valueOf((char) status));
    file.setLastModified(System.currentTimeMillis() - age);
  }

  @Test
  void jobsExpireByStatusAndAgeAndTheCacheIsStored() throws Exception {
    job("done", 4, 2 * HOUR);
    job("running", 3, 2 * HOUR);
    // The two timeouts are 1 hour and 3 hours. A 2-hour-old job with status 4 is past the first
    // but not the second, which separates the two expectations below.
    GPJobsCleanerStatusCache cache = new GPJobsCleanerStatusCache(serviceDir.toFile(), HOUR, 3 * HOUR);
    assertTrue(cache.isJobExpired("done"), "finished jobs expire after the directory timeout");
    assertFalse(cache.isJobExpired("running"), "running jobs wait for the longer timeout");
    assertTrue(cache.isJobExpired("gone"), "a job without status file counts as expired");

    cache.markFailed("running");
    assertEquals(5, cache.getStatus("running"));
    // After storing, the status file is deleted, so the 5 read by the new cache can only come from
    // the stored cache.
    cache.store();
    Files.delete(serviceDir.resolve("running/status.dat"));
    assertEquals(5, new GPJobsCleanerStatusCache(serviceDir.toFile(), HOUR, 3 * HOUR).getStatus("running"));
  }
}
