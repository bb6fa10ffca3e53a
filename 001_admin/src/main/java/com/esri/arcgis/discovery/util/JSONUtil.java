package com.esri.arcgis.discovery.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;

/**
 * Conversions between JSON arrays and strings.
 */
public class JSONUtil {

  /** @return the array's values as text, joined by the separator */
  public static String formatArray(JSONArray array, String separator) {
    List<String> values = new ArrayList<String>();
    for (int i = 0; i < array.length(); i++) {
      values.add(array.optString(i));
    }
    return String.join(separator, values);
  }

  /** @return a JSON array of the strings, in order */
  public static JSONArray toStringJsonArray(Collection<String> strings) {
    return new JSONArray(strings);
  }

  /** @return the array's values as strings, in order */
  public static List<String> fromStringJsonArray(JSONArray array) {
    List<String> strings = new ArrayList<String>();
    for (int i = 0; i < array.length(); i++) {
      strings.add(array.getString(i));
    }
    return strings;
  }
}
