/*
 * Checks that one pass of the service instance monitor records a running service's instance count
 * as a usage metric. Setup creates a cluster named default with this machine and starts one
 * GeometryServer in the root folder. The test runs the monitor once, then queries the metric store
 * for the ServiceRunningInstancesMax series of that service.
 */
package com.esri.arcgis.discovery.admin.plugins;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.metric.MetricManager;
import com.esri.arcgis.discovery.admin.metric.MetricQuery;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.statistics.Filter;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceInstanceMonitorTest {

  @TempDir
  static Path home;

  @BeforeAll
  static void openSite() throws Exception {
    ServiceManager services = TestSite.open(home).getServiceManager();
    TestSite.createCluster("default", TestSite.registerThisMachine());
    Service service = new Service("Geometry", "GeometryServer");
    service.setClusterName("default");
    services.createService("", service, false);
    services.startServices(Arrays.asList(new FQServiceName("", "Geometry", "GeometryServer")));
  }

  @AfterAll
  static void closeSite() throws Exception {
    TestSite.close();
  }

  @Test
  void logsEachServicesRunningInstancesForTheUsageReports() throws Exception {
    // Taken before the run so that the custom date range below is sure to start before the sample.
    long from = System.currentTimeMillis();
    NodeAgent.load(new ServiceInstanceMonitor()).run();
    Metric metric = new Metric();
    metric.setName("instances");
    metric.setSince("CUSTOM");
    // The range runs from a minute before the run to a minute after the query, so the one sample
    // falls inside it.
    metric.setDateRange(from - 60000, System.currentTimeMillis() + 60000);
    // A single query for one resource, services/Geometry.GeometryServer, and one series,
    // ServiceRunningInstancesMax.
    metric.setMetricQueries(new MetricQuery[] { new MetricQuery(new String[] { "services/Geometry.GeometryServer" },
        new String[] { "ServiceRunningInstancesMax" }) });
    // The report's first data row holds the values for the one query, and the first value is
    // checked below.
    JSONObject report = MetricManager.getInstance().getMetricReport(metric, new Filter(new ArrayList<String>())).toJSON();
    // the service's one instance, free
    assertEquals(1, report.getJSONArray("data").getJSONObject(0).getJSONArray("values").getInt(0));
  }
}
