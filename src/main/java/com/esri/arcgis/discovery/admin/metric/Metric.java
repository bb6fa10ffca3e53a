package com.esri.arcgis.discovery.admin.metric;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A usage-report definition: its name, time window, aggregation interval, metadata and queries, with
 * its JSON form.
 */
public class Metric {
	/** Stops the loops over a query's lists after the first item; never set. */
	public static boolean breakLoops = false;

	private String name;
	private String since;
	private long dateFrom;
	private long dateTo;
	private int aggregationInterval = -1;
	private Object metadata;
	/**
	 * Starts empty, so toJSON on a fresh instance writes an empty "queries" array rather than
	 * failing.
	 */
	private MetricQuery[] metricQueries = new MetricQuery[0];
	private String json;

	/** @return the metric's name */
	public String getMetricName() {
		return name;
	}

	/** Sets the metric's name. */
	public void setName(String name) {
		this.name = name;
	}

	/** @return the time window's name, e.g. LAST_DAY or CUSTOM */
	public String getSince() {
		return since;
	}

	/** Sets the time window's name. */
	public void setSince(String since) {
		this.since = since;
	}

	/** @return the start of a custom window (ms since the epoch) */
	public long getDateFrom() {
		return dateFrom;
	}

	/** @return the end of a custom window (ms since the epoch) */
	public long getDateTo() {
		return dateTo;
	}

	/** Sets a custom window. */
	public void setDateRange(long from, long to) {
		this.dateFrom = from;
		this.dateTo = to;
	}

	/** @return the aggregation interval in minutes, -1 for the default */
	public int getAggregationInterval() {
		return aggregationInterval;
	}

	/** Sets the aggregation interval in minutes. */
	public void setAggregationInterval(int interval) {
		this.aggregationInterval = interval;
	}

	/** @return the client's metadata */
	public Object getMetadata() {
		return metadata;
	}

	/** Sets the client's metadata. */
	public void setMetadata(Object metadata) {
		this.metadata = metadata;
	}

	/** @return the queries */
	public MetricQuery[] getMetricQueries() {
		return metricQueries;
	}

	/** Sets the queries. */
	public void setMetricQueries(MetricQuery[] queries) {
		this.metricQueries = queries;
	}

	/** @return the JSON the metric was read from */
	public String getJson() {
		return json;
	}

	/** Sets the JSON the metric was read from. */
	public void setJson(String json) {
		this.json = json;
	}

	/** @return the metric as JSON */
	public JSONObject toJSON() {
		JSONArray queries = new JSONArray();
		for (MetricQuery q : metricQueries) {
			// Each query becomes one object holding its resource URIs and its metric types, in the
			// order of the array.
			queries.put(new JSONObject().put("resourceURIs", new JSONArray(q.resources)).put("metrics", new JSONArray(q.metrictypes)));
		}
		// org.json drops a key whose value is null, so a null name or since is left out; putOpt
		// likewise skips a null metadata.
		return new JSONObject().put("reportname", name).put("since", since).put("from", dateFrom).put("to", dateTo)
				.put("aggregationInterval", aggregationInterval).put("queries", queries).putOpt("metadata", metadata);
	}

	/** @return the metric read from its JSON */
	public static Metric fromJSONString(String json) {
		// "reportname", "since" and "queries" are required, and a missing one throws
		// JSONException; the other keys are optional.
		JSONObject o = new JSONObject(json);
		Metric m = new Metric();
		m.name = o.getString("reportname");
		m.since = o.getString("since");
		// A missing "from" or "to" reads as 0.
		m.setDateRange(o.optLong("from"), o.optLong("to"));
		// A missing interval reads as -1, the same default a new instance has.
		m.aggregationInterval = o.optInt("aggregationInterval", -1);
		m.metadata = o.opt("metadata");
		JSONArray queries = o.getJSONArray("queries");
		m.metricQueries = new MetricQuery[queries.length()];
		for (int i = 0; i < queries.length(); i++) {
			JSONObject q = queries.getJSONObject(i);
			// Each query needs both its "resourceURIs" and "metrics" arrays.
			m.metricQueries[i] = new MetricQuery(strings(q.getJSONArray("resourceURIs")), strings(q.getJSONArray("metrics")));
		}
		// The source text is kept as given, not rebuilt by toJSON.
		m.json = json;
		return m;
	}

	/**
	 * Copies a JSON array into a String array of the same length, reading each item with
	 * getString.
	 */
	private static String[] strings(JSONArray a) {
		String[] s = new String[a.length()];
		for (int i = 0; i < s.length; i++) s[i] = a.getString(i);
		return s;
	}
}
