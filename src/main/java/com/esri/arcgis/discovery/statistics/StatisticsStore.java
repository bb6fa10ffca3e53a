package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The statistics files under a directory of the statistics directory, as the loggers write them:
 * <code>&lt;dir&gt;/&lt;path of the resource&gt;/&lt;machine&gt;.log</code>, where the resource is named by
 * the directory's name and that path, e.g. <code>services/Folder/Name.MapServer</code>.
 */
public class StatisticsStore {

  private final File baseDir;
  private Logger logger;

  /**
   * @param baseDir the directory
   */
  public StatisticsStore(String baseDir) {
    this.baseDir = new File(baseDir);
  }

  /**
   * @param logger the logger that records the files that cannot be read
   */
  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  /**
   * @param type the kind of statistics
   * @return a reader of that kind for each statistics file, that is for each resource and machine
   */
  public List<StatisticsReader> getReaders(StatType type) {
    List<StatisticsReader> readers = new ArrayList<StatisticsReader>();
    // Resource names start with the base directory's own name, followed by the path below it.
    addReaders(baseDir, baseDir.getName(), type, readers);
    return readers;
  }

  private void addReaders(File dir, String resource, StatType type, List<StatisticsReader> readers) {
    // listFiles gives null for an unreadable directory, which is then skipped silently. Readers
    // come in the order listFiles returns.
    File[] files = dir.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      String name = files[i].getName();
      if (files[i].isDirectory()) {
        addReaders(files[i], resource + "/" + name, type, readers);
      } else if (name.endsWith(".log")) {
        try {
          // The machine name is the file name without ".log": "M1.log" gives "M1".
          readers.add(new StatisticsReader(resource, name.substring(0, name.length() - 4), files[i], type));
        } catch (IOException e) {
          // Only IOException is caught here. setLogger must have been called first, or an
          // unreadable file throws NullPointerException.
          logger.debug(e);
        }
      }
    }
  }
}
