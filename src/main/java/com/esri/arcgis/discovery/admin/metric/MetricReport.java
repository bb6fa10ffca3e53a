package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.TimeSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The outcome of a usage report: for each of its resources and metrics, a value in each time span, from the
 * statistics of every machine; and the lifecycle values of its resources in time order.
 */
public class MetricReport {
	// the metrics a report computes from the statistics codes: the number, the average or the maximum of the values
	private static final String[] METRICS = { "RequestCount", "RequestCountTotal", "RequestAvgResponseTime",
			"RequestMaxResponseTime", "ServiceRunningInstancesAvg", "ServiceRunningInstancesMax" };
	/**
	 * CODES and VALUES run parallel to METRICS. VALUES picks the row of a double[3][buckets]
	 * array: 0 is the count, 1 is the sum (averaged by the count) and 2 is the maximum.
	 */
	private static final StatLogCode[] CODES = { StatLogCode.USAGE_TIME, StatLogCode.USAGE_TIME, StatLogCode.USAGE_TIME,
			StatLogCode.USAGE_TIME, StatLogCode.INSTANCES_RUNNING, StatLogCode.INSTANCES_RUNNING };
	private static final int[] VALUES = { 0, 0, 1, 2, 1, 2 };

	private final Set<String> resources;
	private final TimeSpan[] buckets;
	private final Metric metric;
	private final HashMap<String, HashMap<String, double[][]>> data = new HashMap<String, HashMap<String, double[][]>>();
	private final HashMap<String, List<double[]>> events = new HashMap<String, List<double[]>>();

	/**
	 * @param resources the resources of the metric's queries
	 * @param buckets the time spans
	 * @param metric the metric
	 */
	public MetricReport(Set<String> resources, TimeSpan[] buckets, Metric metric) {
		// The sorted copy makes toJSON list resources in name order, whatever order the caller's
		// set has.
		this.resources = new TreeSet<String>(resources);
		this.buckets = buckets;
		this.metric = metric;
	}

	/**
	 * Adds the sums of one statistics file (see StatisticsReader.getData): numbers and sums add up, maxima
	 * give the largest.
	 */
	public void addMachineData(HashMap<String, HashMap<String, double[][]>> machineData) {
		for (String resource : machineData.keySet()) {
			HashMap<String, double[][]> sums = data.get(resource);
			if (sums == null) {
				sums = new HashMap<String, double[][]>();
				data.put(resource, sums);
			}
			HashMap<String, double[][]> added = machineData.get(resource);
			for (String code : added.keySet()) {
				double[][] s = sums.get(code);
				double[][] a = added.get(code);
				if (s == null) {
					// The first machine's arrays are stored without copying, so later calls add
					// into the caller's arrays.
					sums.put(code, a);
					continue;
				}
				// Each array must have at least buckets.length columns in all three rows.
				for (int b = 0; b < buckets.length; b++) {
					s[0][b] += a[0][b];
					s[1][b] += a[1][b];
					s[2][b] = Math.max(s[2][b], a[2][b]);
				}
			}
		}
	}

	/**
	 * Adds the lifecycle values of one statistics file (see StatisticsReader.getLifecycleData).
	 */
	public void addMachineLifecycleData(HashMap<String, List<double[]>> machineData) {
		for (String resource : machineData.keySet()) {
			List<double[]> list = events.get(resource);
			if (list == null) {
				list = new ArrayList<double[]>();
				events.put(resource, list);
			}
			list.addAll(machineData.get(resource));
		}
	}

	/** Puts the lifecycle values of each resource in time order. */
	public void sort() {
		for (List<double[]> list : events.values()) {
			Collections.sort(list, new Comparator<double[]>() {
				@Override
				public int compare(double[] e1, double[] e2) {
					// Element 0 of a lifecycle value is its time.
					return Double.compare(e1[0], e2[0]);
				}
			});
		}
	}

	/**
	 * @return <code>{reportname, timeslices: [start of each span], data: [{resourceURI, metric, values: [one
	 *         per span, null where there is no value]}], events: [{resourceURI, values: [[time, value]]}]}</code>
	 */
	public JSONObject toJSON() {
		// A TreeSet drops metric names repeated across queries and sorts them.
		Set<String> metrics = new TreeSet<String>();
		for (MetricQuery query : metric.getMetricQueries()) {
			Collections.addAll(metrics, query.metrictypes);
		}
		JSONArray slices = new JSONArray();
		for (TimeSpan bucket : buckets) {
			slices.put(bucket.getFrom());
		}
		JSONArray values = new JSONArray();
		JSONArray lifecycle = new JSONArray();
		for (String resource : resources) {
			for (String name : metrics) {
				values.put(new JSONObject().put("resourceURI", resource).put("metric", name).put("values", values(resource, name)));
			}
			if (events.containsKey(resource)) {
				lifecycle.put(new JSONObject().put("resourceURI", resource).put("values", new JSONArray(events.get(resource))));
			}
		}
		return new JSONObject().put("reportname", metric.getMetricName()).put("timeslices", slices).put("data", values)
				.put("events", lifecycle);
	}

	private JSONArray values(String resource, String name) {
		JSONArray list = new JSONArray();
		int m = 0;
		// An unknown name leaves m equal to METRICS.length.
		while (m < METRICS.length && !METRICS[m].equals(name)) {
			m++;
		}
		// s is null for an unknown name, a resource with no data, or a statistics code with no
		// data.
		double[][] s = m == METRICS.length || !data.containsKey(resource) ? null : data.get(resource).get(CODES[m].name());
		for (int b = 0; b < buckets.length; b++) {
			// A count is 0 when there is no data, never null.
			if (m < METRICS.length && VALUES[m] == 0) {
				list.put(s == null ? 0 : s[0][b]);
			} else if (s == null || s[0][b] == 0) {
				list.put(JSONObject.NULL);
			} else {
				// For example, a count of 4 and a sum of 10 give an average of 2.5.
				list.put(VALUES[m] == 1 ? s[1][b] / s[0][b] : s[2][b]);
			}
		}
		return list;
	}
}
