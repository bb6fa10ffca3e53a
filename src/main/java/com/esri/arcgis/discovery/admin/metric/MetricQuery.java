/*
 * Builds the text form of a metric query by appending decoded fragment 2, the comma-joined metric
 * types, fragment 1, the comma-joined resources, then fragment 0. The fragments are decoded once
 * at class load.
 */
package com.esri.arcgis.discovery.admin.metric;

public class MetricQuery
{
  public String[] resources;
  public String[] metrictypes;
  private static final String[] fragments;

  static 
  {
    String[] decoded = new String[3];
    decoded[0] = decode(")&");
    decoded[1] = decode(")w\032nj\0074Onl\021(\000<T");
    decoded[2] = decode("\0176_h}\0358I&//");
    fragments = decoded;
  }

  // XOR-decodes an embedded string with a rotating five-value key
  private static String decode(String encoded)
  {
    char[] tmpchar = encoded.toCharArray();
    for (int i = 0; i < tmpchar.length; i++) {
      int key;
      // The key cycles every five characters, so index 7 uses the key for 7 % 5 = 2.
      switch (i % 5) {
      case 0: key = 116; break;
      case 1: key = 91; break;
      case 2: key = 58; break;
      case 3: key = 28; break;
      default: key = 15; break;
      }
      tmpchar[i] = (char) (tmpchar[i] ^ key);
    }
    return new String(tmpchar).intern();
  }

  public MetricQuery(String[] resources, String[] metrictypes)
  {
    // The arrays are stored by reference, so later changes to them show up in toString.
    this.resources = resources;
    this.metrictypes = metrictypes;
  }

  @Override
  public String toString()
  {
    // When this flag is set, each loop appends only its first element.
    boolean breakLoops = Metric.breakLoops;
    StringBuffer res = new StringBuffer();
    res.append(fragments[2]);
    int n = 0;
    // The separator is empty for the first element only, so {"a","b"} becomes "a,b".
    String separator = "";
    while (n < metrictypes.length) {
      res.append(separator + metrictypes[n]);
      separator = ",";
      n++;
      if (breakLoops) {
        break;
      }
    }

    res.append(fragments[1]);
    int p = 0;
    separator = "";
    while (p < resources.length) {
      res.append(separator + resources[p]);
      separator = ",";
      p++;
      if (breakLoops) {
        break;
      }
    }

    res.append(fragments[0]);

    return res.toString();
  }
}
