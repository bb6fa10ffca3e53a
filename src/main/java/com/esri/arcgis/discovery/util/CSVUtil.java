package com.esri.arcgis.discovery.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a CSV file line by line. Fields are separated by commas; a field in double quotes may hold
 * commas and doubled quotes. Blank lines are skipped.
 */
public class CSVUtil {

  private BufferedReader reader;

  /**
   * Opens the file.
   *
   * @throws java.io.FileNotFoundException when it does not exist
   */
  public void parse(String path) throws IOException {
    // Must be called before getNextTokens and close.
    reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
  }

  /** @return the fields of the next line, or null at the end of the file */
  public String[] getNextTokens() throws IOException {
    String line;
    do {
      line = reader.readLine();
    } while (line != null && line.trim().isEmpty());
    if (line == null) {
      return null;
    }
    // Splits on commas followed by an even number of quotes up to the end of the line, that is, on
    // commas outside quotes. The -1 limit keeps trailing empty fields, so "a,b," gives three
    // fields. A quoted field cannot span lines.
    String[] fields = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
    for (int i = 0; i < fields.length; i++) {
      // Trimming comes before unquoting, so spaces inside the quotes are kept.
      String f = fields[i].trim();
      if (f.length() > 1 && f.startsWith("\"") && f.endsWith("\"")) {
        f = f.substring(1, f.length() - 1).replace("\"\"", "\"");
      }
      fields[i] = f;
    }
    return fields;
  }

  /** Closes the file. */
  public void close() throws IOException {
    reader.close();
  }
}
