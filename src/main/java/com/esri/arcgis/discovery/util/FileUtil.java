package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * File helpers. Text is UTF-8.
 */
public class FileUtil {

  /**
   * @return the whole file as text
   * @throws java.io.FileNotFoundException when the file does not exist
   */
  public static String readFileAsString(String path) throws IOException {
    try (InputStream in = new FileInputStream(path)) {
      // The whole file is held in memory.
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Writes the text into the file.
   *
   * @param overwrite true replaces the file's content, false appends to it
   */
  public static void writeStringToFile(String path, String text, boolean overwrite) throws IOException {
    // The append flag is the opposite of overwrite. A missing file is created.
    try (OutputStream out = new FileOutputStream(path, !overwrite)) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * Copies a file.
   *
   * @param overwrite whether an existing destination is replaced (otherwise it is an error)
   */
  public static void copyFile(String src, String dst, boolean overwrite) throws IOException {
    if (overwrite) {
      Files.copy(Paths.get(src), Paths.get(dst), StandardCopyOption.REPLACE_EXISTING);
    } else {
      // Throws FileAlreadyExistsException when dst exists.
      Files.copy(Paths.get(src), Paths.get(dst));
    }
  }

  /**
   * Deletes a directory with everything in it; nothing happens when it does not exist.
   *
   * @return whether it is gone
   */
  public static boolean deleteDir(String path) {
    File dir = new File(path);
    File[] children = dir.listFiles();
    if (children != null) {
      for (File child : children) {
        // Failures on children are not reported; the result reflects only the top directory.
        deleteDir(child.getPath());
      }
    }
    // Also true when nothing existed in the first place.
    return dir.delete() || !dir.exists();
  }

  /**
   * Lists the entries of a directory (not recursively).
   *
   * @param filter selects the entries
   * @param includeDirs whether every subdirectory is listed too, whatever the filter says, so that
   *        the caller can descend into it
   * @return the entries, empty when the directory cannot be read
   */
  public static List<File> findFiles(File dir, FileFilter filter, boolean includeDirs) {
    List<File> found = new ArrayList<File>();
    File[] children = dir.listFiles();
    if (children != null) {
      for (File f : children) {
        // With includeDirs, the filter is never asked about directories. Without it, a directory
        // is listed only when the filter accepts it.
        if ((includeDirs && f.isDirectory()) || filter.accept(f)) {
          found.add(f);
        }
      }
    }
    return found;
  }

  /** Sorts the files oldest first (by last modification time). */
  public static void sort(File[] files) {
    Arrays.sort(files, new Comparator<File>() {
      @Override
      public int compare(File a, File b) {
        // A missing file has lastModified 0 and sorts first. Equal times keep their input order,
        // because the sort of objects is stable.
        return Long.compare(a.lastModified(), b.lastModified());
      }
    });
  }
}
