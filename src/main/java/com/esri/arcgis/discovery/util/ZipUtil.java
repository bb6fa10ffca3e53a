package com.esri.arcgis.discovery.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes zip files.
 */
public class ZipUtil {

  /**
   * Creates (or replaces) a zip file with one entry per name.
   *
   * @param names the entry names
   * @param contents the entries' bytes, in the same order
   */
  public static void zip(String zipPath, String[] names, byte[][] contents) throws IOException {
    // FileOutputStream replaces any existing file at zipPath. Closing the stream at the end of the
    // try block writes the zip's central directory, so the file is only a complete zip after that.
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
      // The loop runs over names, so contents must have at least as many elements; any extra
      // contents are ignored. A repeated name makes putNextEntry throw a ZipException.
      for (int i = 0; i < names.length; i++) {
        out.putNextEntry(new ZipEntry(names[i]));
        out.write(contents[i]);
        out.closeEntry();
      }
    }
  }
}
