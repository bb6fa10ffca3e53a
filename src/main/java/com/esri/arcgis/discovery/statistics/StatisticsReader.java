package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.util.TimeSpan;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * The values of one kind in the statistics file of one resource on one machine. Each line of the file holds the
 * local time, the level, the code, the value and the code's text, separated by tabs.
 */
public class StatisticsReader {

  private final String resource;
  private final String machineName;
  private final List<String> codes = new ArrayList<String>();
  private final List<Long> times = new ArrayList<Long>();
  private final List<Double> values = new ArrayList<Double>();

  /**
   * Reads the whole file at once. A line is skipped when it has fewer than four fields, a level
   * other than STAT, or a code not of this kind. A malformed time or value throws an unchecked
   * parse exception, not IOException.
   */
  StatisticsReader(String resource, String machineName, File file, StatType type) throws IOException {
    this.resource = resource;
    this.machineName = machineName;
    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
      String[] fields = line.split("\t");
      if (fields.length > 3 && fields[1].equals("STAT") && type.hasCode(fields[2])) {
        codes.add(fields[2]);
        // The time carries no offset, so it is taken in this JVM's default zone.
        times.add(LocalDateTime.parse(fields[0]).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        values.add(Double.valueOf(fields[3]));
      }
    }
  }

  /**
   * @return the span from the first to the last value, empty when there is none
   */
  public TimeSpan getTimeSpan() {
    // The end is one past the last time, so the last value lies inside the span. The span assumes
    // the lines are in time order.
    return times.isEmpty() ? new TimeSpan(0, 0) : new TimeSpan(times.get(0), times.get(times.size() - 1) + 1);
  }

  /**
   * @return the machine that wrote the values
   */
  public String getMachineName() {
    return machineName;
  }

  /**
   * Sums up the values in time spans for each of the given resources that comprises this file's resource:
   * the resource itself or a folder of it, such as <code>services</code>.
   * @param resources the resources
   * @param buckets the time spans
   * @return for each of those resources, for each code, the number, the sum and the maximum of the values in
   *         each span (three arrays of the spans' length); null when no resource comprises this file's
   */
  public HashMap<String, HashMap<String, double[][]>> getData(Set<String> resources, TimeSpan[] buckets) {
    // Stays null rather than empty when no resource comprises this file's.
    HashMap<String, HashMap<String, double[][]>> data = null;
    for (String r : resources) {
      if (!comprises(r)) {
        continue;
      }
      HashMap<String, double[][]> sums = new HashMap<String, double[][]>();
      for (int i = 0; i < values.size(); i++) {
        double[][] s = sums.get(codes.get(i));
        if (s == null) {
          // The rows hold the count, the sum and the maximum, so an average is sum / count. Values
          // 2 and 5 in one span give 2, 7 and 5. A code gets its arrays even when none of its
          // values falls in any span.
          s = new double[3][buckets.length];
          sums.put(codes.get(i), s);
        }
        // Each value becomes a 1 ms span, so overlaps tests whether its time lies in the bucket. A
        // value is counted in every bucket it overlaps.
        TimeSpan instant = new TimeSpan(times.get(i), times.get(i) + 1);
        for (int b = 0; b < buckets.length; b++) {
          if (buckets[b].overlaps(instant)) {
            s[0][b]++;
            s[1][b] += values.get(i);
            // The maximum starts at 0, so a span holding only negative values reports 0.
            s[2][b] = Math.max(s[2][b], values.get(i));
          }
        }
      }
      if (data == null) {
        data = new HashMap<String, HashMap<String, double[][]>>();
      }
      data.put(r, sums);
    }
    return data;
  }

  /**
   * @param resources the resources
   * @return for each of the given resources that comprises this file's resource, the values with their times
   *         (pairs of time and value); null when there is none
   */
  public HashMap<String, List<double[]>> getLifecycleData(Set<String> resources) {
    HashMap<String, List<double[]>> data = null;
    for (String r : resources) {
      // Resources are skipped when the file has no values, so no returned list is empty.
      if (!comprises(r) || values.isEmpty()) {
        continue;
      }
      List<double[]> events = new ArrayList<double[]>();
      for (int i = 0; i < values.size(); i++) {
        // Epoch milliseconds are held exactly in a double.
        events.add(new double[] {times.get(i), values.get(i)});
      }
      if (data == null) {
        data = new HashMap<String, List<double[]>>();
      }
      data.put(r, events);
    }
    return data;
  }

  private boolean comprises(String r) {
    // "services" comprises "services/Folder/Name.MapServer" but not "servicesX/A"; a trailing
    // slash on r is accepted.
    return resource.equals(r) || resource.startsWith(r.endsWith("/") ? r : r + "/");
  }
}
