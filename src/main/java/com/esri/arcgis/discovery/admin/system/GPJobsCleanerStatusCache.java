/*
 * Tracks a status code and last-modified time for each job directory under serviceDir, and decides
 * from them whether a job has expired. The constructor loads earlier entries from a status file in
 * serviceDir, and store writes the in-memory map back as one line per job. Lookups go through
 * findStatus, which rereads a job's own status file when the job is unknown or its cached time is
 * older than directoryTimeout. markFailed rewrites that per-job file, and remove only drops the
 * in-memory entry, so it persists only after a later store.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GPJobsCleanerStatusCache {
  public static final int INVALID = -1;
  private static final String[] stringTable;

  // Decodes the XOR-masked string table.
  static {
    String[] encoded = new String[] {"8'JGH,4LMK12R\006Y+6T]Y", "\034?EKA69G\010O''IZK+>OF\01201\000BE=w", ",#A\\_,yDI^", "\0316IDO;wTG\012,#OZO\177\020p\010@05S\010I32AFO-wS\\K+\"S\010I>4HM", "\0258B\010G>%KMN\1771AAF:3\000JS\1774LMK12R"};
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      char[] chars = encoded[index].toCharArray();
      int position = 0;
      do {
        int key;
        switch (position % 5) {
          case 0:
            key = 95;
            break;
          case 1:
            key = 87;
            break;
          case 2:
            key = 32;
            break;
          case 3:
            key = 40;
            break;
          default:
            key = 42;
            break;
        }
        chars[position] = (char) (chars[position] ^ key);
        position++;
      } while (position < chars.length);
      decoded[index] = new String(chars).intern();
    }
    stringTable = decoded;
  }

  private static final String SEPARATOR = " ";

  /**
   * Immutable pair of a file's modification time in milliseconds and the status code read from its
   * first character.
   */
  private class CachedStatus {
    public final long lastModified;
    public final int status;

    public CachedStatus(long lastModified, int status) {
      this.lastModified = lastModified;
      this.status = status;
    }

  }

  private final long serviceTimeout;
  private final long directoryTimeout;
  private final File serviceDir;
  private String statusFilePath;
  private HashMap<String, CachedStatus> statuses;
  private Logger logger;

  /**
   * Entries whose text fails to parse stop the loop but keep the lines already loaded; the catch
   * creates an empty map only if the failure came before the map was built.
   */
  public GPJobsCleanerStatusCache(File serviceDir, long directoryTimeout, long serviceTimeout) {
    logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
                                          PathFinder.getDefaultStatsDir());
    this.serviceDir = serviceDir;
    this.directoryTimeout = directoryTimeout;
    this.serviceTimeout = serviceTimeout;
    try {
      statusFilePath = serviceDir.getAbsoluteFile() + File.separator + stringTable[0];
      statuses = new HashMap<String, GPJobsCleanerStatusCache.CachedStatus>();
      if (new File(statusFilePath).exists()) {
        String savedStatus = FileUtil.readFileAsString(statusFilePath);
        for (String s : savedStatus.split("\n")) {
          String[] fields = s.split(SEPARATOR);
          // Lines without exactly three space-separated fields are skipped, which also drops any
          // job whose name contains a space.
          if (fields.length == 3) {
            // jobName, lastModified, status;
            CachedStatus cd = new CachedStatus(Long.parseLong(fields[1]), Integer.parseInt(fields[2]));
            statuses.put(fields[0], cd);
          }
        }
      }
    } catch (Exception ex) {
      if (statuses == null) {
        statuses = new HashMap<String, GPJobsCleanerStatusCache.CachedStatus>();
      }
    }
  }

  public void store() {
    try {
      StringBuffer saveBuffer = new StringBuffer();
      Iterator<Map.Entry<String, CachedStatus>> itt = statuses.entrySet().iterator();
      while (itt.hasNext()) {
        Map.Entry<String, CachedStatus> cd = itt.next();
        String jobName = cd.getKey();
        CachedStatus status = cd.getValue();
        // Writes the same space-separated, newline-ended layout that the constructor parses back.
        saveBuffer.append(jobName).append(SEPARATOR).append(status.lastModified).append(SEPARATOR).append(status.status).append("\n");
      }
      FileUtil.writeStringToFile(statusFilePath, saveBuffer.toString(), true);
    } catch (Exception ex) {
      logger.debug(stringTable[3]);
      logger.debug(ex);
    }
  }

  public boolean isJobExpired(String jobName) {
    logger.debug(stringTable[1] + jobName);
    CachedStatus cachedStatus = findStatus(jobName);

    long timeout = Long.MAX_VALUE;

    // Statuses up to 3, 7 and 9 use the longer of the two timeouts.
    if (cachedStatus.status <= 3 || cachedStatus.status == 7 || cachedStatus.status == 9) {
      timeout = (serviceTimeout > directoryTimeout) ? serviceTimeout : directoryTimeout;
    }

    if (cachedStatus.status == 4 || cachedStatus.status == 5 || cachedStatus.status == 6 || cachedStatus.status == 8 ||
        cachedStatus.status == 10) {
      timeout = directoryTimeout;
    }

    // Status codes in neither list keep Long.MAX_VALUE, so now minus it is hugely negative and the
    // job never expires.
    return cachedStatus.lastModified < (System.currentTimeMillis() - timeout);
  }

  public int getStatus(String jobName) {
    CachedStatus status = findStatus(jobName);
    return status.status;
  }

  public void markFailed(String jobName) {
    writeFailedMarker(getJobFile(jobName));
  }

  public void remove(String jobName) {
    statuses.remove(jobName);
  }

  private CachedStatus findStatus(String jobName) {
    CachedStatus status = statuses.get(jobName);
    // Staleness is always judged with directoryTimeout, whatever the status code or the timeout
    // that isJobExpired applies.
    if ((status == null) || (isStale(status))) {
      File statusFile = getJobFile(jobName);
      if (!statusFile.exists()) {
        // The INVALID placeholder is not cached, so each call re-checks the disk until the job's
        // status file appears.
        status = new CachedStatus(INVALID, INVALID);
      } else {
        status = new CachedStatus(statusFile.lastModified(), readStatusCode(statusFile));
        statuses.put(jobName, status);
      }
    }
    return status;
  }

  private boolean isStale(CachedStatus status) {
    return status.lastModified < (System.currentTimeMillis() - directoryTimeout);
  }

  private File getJobFile(String jobName) {
    return new File(serviceDir.getAbsolutePath() + File.separator + jobName + File.separator + stringTable[2]);
  }

  private int readStatusCode(File file) {
    // Defaults to 10 when the file is missing or opening fails; an empty file makes read return
    // -1, which is then the status.
    int status = 10;
    FileReader r = null;
    try {
      if (file.exists()) {
        r = new FileReader(file);
        // Only the first character is read, and its numeric char value is the status code.
        status = r.read();
      }
    } catch (Exception ex) {
      logger.debug(ex.getLocalizedMessage());
    } finally {
      try {
        if (r != null) {
          r.close();
        }
      } catch (IOException ex) {
        logger.debug(ex.getMessage());
      }
    }
    return status;
  }

  private void writeFailedMarker(File file) {
    FileWriter w = null;
    try {
      if (file.exists()) {
        // Opening without append truncates the file, and nothing is written when the file does not
        // exist.
        w = new FileWriter(file);
        // Writes the character with code 5 first, so readStatusCode later returns 5, which
        // isJobExpired judges with directoryTimeout.
        w.write(5);
        w.write(stringTable[4]);
      }
    } catch (IOException ex) {
      logger.debug(ex.getLocalizedMessage());
    } finally {
      try {
        if (w != null) {
          w.close();
        }
      } catch (IOException ex) {
        logger.debug(ex.getLocalizedMessage());
      }

    }

  }
}
