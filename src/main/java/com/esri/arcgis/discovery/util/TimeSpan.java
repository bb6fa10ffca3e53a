package com.esri.arcgis.discovery.util;

/**
 * A span of time [from, to) in milliseconds since the epoch.
 */
public class TimeSpan {

  private final long from;
  private final long to;

  /** @param from start (inclusive) @param to end (exclusive) */
  public TimeSpan(long from, long to) {
    this.from = from;
    this.to = to;
  }

  /** @return the start in milliseconds since the epoch */
  public long getFrom() {
    return from;
  }

  /** @return the length in milliseconds */
  public long size() {
    return to - from;
  }

  /** @return consecutive spans of the given minutes covering this one; the last ends at this one's end */
  public TimeSpan[] splitByMinutes(int minutes) {
    // Multiplying by a long avoids int overflow for large minute counts.
    long step = minutes * 60000L;
    // Ceiling division. Example: 150 minutes split by 60 gives 3 spans, of 60, 60 and 30 minutes.
    // An empty span gives none, and zero minutes throws ArithmeticException.
    int n = (int) ((size() + step - 1) / step);
    TimeSpan[] spans = new TimeSpan[n];
    for (int i = 0; i < n; i++) {
      spans[i] = new TimeSpan(from + i * step, Math.min(from + (i + 1) * step, to));
    }
    return spans;
  }

  /** @return whether the two spans share any instant */
  public boolean overlaps(TimeSpan other) {
    // Ends are exclusive, so [0,10) and [10,20) do not overlap.
    return from < other.to && other.from < to;
  }
}
