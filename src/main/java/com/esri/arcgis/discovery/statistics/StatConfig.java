package com.esri.arcgis.discovery.statistics;

import java.io.Serializable;

import javax.management.ConstructorParameters;

import org.json.JSONObject;

/**
 * The statistics settings of the site: the directory that the statistics of every machine are written to,
 * and the sampling interval, the shortest time span that a usage report sums up.
 */
public class StatConfig implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String statisticsDir;
  private final int samplingInterval;

  /**
   * @param statisticsDir the statistics directory
   * @param samplingInterval the sampling interval in minutes
   */
  @ConstructorParameters({"statisticsDir", "samplingInterval"})
  public StatConfig(String statisticsDir, int samplingInterval) {
    this.statisticsDir = statisticsDir;
    this.samplingInterval = samplingInterval;
  }

  /**
   * @param statsDir the statistics directory
   * @return the default settings: that directory, sampled every minute
   */
  public static StatConfig defaultStatConfig(String statsDir) {
    return new StatConfig(statsDir, 1);
  }

  /** @return the settings as machines send them: statisticsDir, samplingInterval */
  public static JSONObject toJSON(StatConfig config) {
    // The keys come from the public getters (statisticsDir, samplingInterval), which are the keys
    // fromJSONString reads. Renaming a getter breaks the round trip.
    return new JSONObject(config);
  }

  /** @return the settings written by {@link #toJSON(StatConfig)} */
  public static StatConfig fromJSONString(String json) {
    JSONObject o = new JSONObject(json);
    // A missing key or a non-integer interval throws JSONException.
    return new StatConfig(o.getString("statisticsDir"), o.getInt("samplingInterval"));
  }

  /**
   * @return the statistics directory
   */
  public String getStatisticsDir() {
    return statisticsDir;
  }

  /**
   * @return the sampling interval in minutes
   */
  public int getSamplingInterval() {
    return samplingInterval;
  }
}
