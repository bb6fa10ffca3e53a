/*
 * Tests the metric manager on a site with this host registered. The first test defines usage
 * reports and checks their lookup, rename, update and delete. The second test checks statistics
 * settings, which are kept in the site's log config and reach the running server logger once the
 * log service observer has run. The third test starts a Geometry service, sends it requests,
 * rewrites its statistics log with shifted timestamps and a second machine's copy, and checks the
 * sums per time slice and per machine. The helpers build report definitions as JSON and add up a
 * report's values.
 */
package com.esri.arcgis.discovery.admin.metric;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.plugins.LogServiceObserver;
import com.esri.arcgis.discovery.admin.plugins.ServiceInstanceMonitor;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;
import com.esri.arcgis.discovery.servicelib.ServerDirectoryType;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.statistics.Filter;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetricManagerTest {

  @TempDir
  static Path home;
  /**
   * The name TestSite.registerThisMachine returns; it names this machine's statistics log and the
   * machine filter.
   */
  static String machine;

  @BeforeAll
  static void openSite() throws Exception {
    TestSite.open(home);
    machine = TestSite.registerThisMachine();
  }

  @AfterAll
  static void leaveSite() throws Exception {
    TestSite.close();
  }

  /**
   * Builds a report over the "services" resource with the given metric names. The from/to window
   * runs from one minute before now to one minute after.
   */
  static Metric metric(String name, String since, int interval, String... metrics) {
    return Metric.fromJSONString(new JSONObject().put("reportname", name).put("since", since).put("aggregationInterval", interval)
        .put("from", System.currentTimeMillis() - 60000).put("to", System.currentTimeMillis() + 60000)
        .put("queries", new JSONArray().put(new JSONObject().put("resourceURIs", new JSONArray().put("services"))
            .put("metrics", new JSONArray(metrics)))).toString());
  }

  @Test
  void usageReportsAreDefinedListedRenamedAndDeleted() throws Exception {
    MetricManager metrics = MetricManager.getInstance();
    metrics.addMetric(metric("Usage", "LAST_DAY", -1, "RequestCount"));
    assertEquals("LAST_DAY", metrics.getMetric("Usage").getSince());
    // A second report named "Usage" fails with METRIC_CREATION_FAILED, whose cause is
    // METRIC_ALREADY_EXISTS.
    AdminException again = assertThrows(AdminException.class, () -> metrics.addMetric(metric("Usage", "LAST_HOUR", -1)));
    assertEquals(AgsadminLogCode.METRIC_CREATION_FAILED.params("Usage").message(), again.getMessage());
    assertEquals(AgsadminLogCode.METRIC_ALREADY_EXISTS.params("Usage").message(), again.getCause().getMessage());
    assertNull(metrics.getMetric("Nothing"));

    // The update renames "Usage" to "Weekly" and sets a 240 interval. The old name no longer
    // resolves, and one report remains.
    metrics.updateMetric(metrics.getMetric("Usage"), metric("Weekly", "LAST_WEEK", 240, "RequestCount"));
    assertNull(metrics.getMetric("Usage"));
    assertEquals(240, metrics.getMetric("Weekly").getAggregationInterval());
    assertEquals(1, metrics.getAllMetrics().length);
    // Renaming to a case-only variant stores "WEEKLY", and "Weekly" still finds it, so lookup
    // ignores case.
    metrics.updateMetric(metrics.getMetric("Weekly"), metric("WEEKLY", "LAST_WEEK", 240, "RequestCount"));
    assertEquals("WEEKLY", metrics.getMetric("Weekly").getMetricName());
    // Updating a report that was never added fails, with METRIC_DOES_NOT_EXIST as the top message.
    AdminException unknown = assertThrows(AdminException.class, () -> metrics.updateMetric(metric("Nothing", "LAST_DAY", -1), metric("Nothing", "LAST_DAY", -1)));
    assertEquals(AgsadminLogCode.METRIC_DOES_NOT_EXIST.params("Nothing").message(), unknown.getMessage());

    // Deleting by "Weekly" removes the report stored as "WEEKLY".
    metrics.deleteMetric("Weekly");
    assertEquals(0, metrics.getAllMetrics().length);
  }

  @Test
  void statisticsSettingsAreKeptBySiteAndApplyThroughTheLogService() throws Exception {
    MetricManager metrics = MetricManager.getInstance();
    String etc = PathFinder.getEtcDir(false), logs = PathFinder.getDefaultLogHomeDir(), stats = PathFinder.getDefaultStatsDir();
    // By default the statistics directory is the default stats dir and the sampling interval is 1.
    assertEquals(stats, metrics.getStatConfig().getStatisticsDir());
    assertEquals(1, metrics.getStatConfig().getSamplingInterval());
    String shared = home.resolve("shared").toString();
    metrics.updateStatConfig(new StatConfig(shared, 2));
    assertEquals(2, SiteManager.getInstance().getConfigStore().getLogConfig().getStatConfig().getSamplingInterval());
    // The update is stored in the site's log config, but the server logger for the same three
    // directories has no statistics config yet.
    assertNull(LoggerFactory.getServerLogger(logs, etc, stats).getConfig().getStatConfig());

    // After the observer's beforeStart, the logger carries the shared directory, and the next
    // update reaches it directly.
    new LogServiceObserver().beforeStart();
    assertEquals(shared, LoggerFactory.getServerLogger(logs, etc, stats).getConfig().getStatConfig().getStatisticsDir());
    // Restores the default directory and interval 1.
    metrics.updateStatConfig(new StatConfig(stats, 1));
    assertEquals(stats, LoggerFactory.getServerLogger(logs, etc, stats).getConfig().getStatConfig().getStatisticsDir());
    assertEquals(1, metrics.getStatConfig().getSamplingInterval());
  }

  @Test
  void servicesStatisticsAreReportedPerTimeSpanAndMachine() throws Exception {
    TestSite.createCluster("default", machine);
    Service geometry = new Service("Geometry", "GeometryServer");
    geometry.setClusterName("default");
    SiteManager.getInstance().getServiceManager().createService("", geometry, false);
    SiteManager.getInstance().getServiceManager().startServices(List.of(new FQServiceName("", "Geometry", "GeometryServer")));
    // Runs the instance monitor once after the service starts.
    new ServiceInstanceMonitor().run();
    // Creates a low-isolation instance of the Geometry service directly. The two Buffer requests
    // below write this machine's statistics lines.
    ServiceConfigProperties properties = new ServiceConfigProperties("", "Geometry", "GeometryServer", "esriGeometry.GeometryServer",
        new ByteArrayInputStream("<Service><Properties><Buffer>buffered</Buffer></Properties></Service>".getBytes()));
    properties.setMaxStartupTime(10);
    com.esri.arcgis.discovery.servicelib.Service instance = ServerContextFactory.createContext(ServerContextType.LOW_ISOLATION, 1,
        EsriProductCode.SERVER, "c", null).createService(properties,
        List.of(new ServerDirectory(home.resolve("jobs").toString(), ServerDirectoryType.JOBREGISTRY)), Map.of(), null);
    for (int i = 0; i < 2; i++) {
      Request request = new Request(RequestTarget.SERVER_OBJECT);
      request.setOperation("Buffer");
      instance.handleRequest(request);
    }
    // Logger stamps each value with the time it is written, and the LAST_* windows end where the current minute
    // starts: the lines the service wrote are copied as if written 10 minutes and 4 h 50 min ago (and a minute ahead,
    // outside those windows whenever the minute turns), and by another machine
    Path dir = Path.of(MetricManager.getInstance().getStatConfig().getStatisticsDir(), "services", "Geometry.GeometryServer");
    // Each line is a timestamp, a tab, then the rest, so split with a limit of 2 keeps the rest
    // whole.
    List<String> now = Files.readAllLines(dir.resolve(machine + ".log")), lines = new ArrayList<String>();
    for (int minutes : new int[] {290, 10, -1}) {
      for (String line : now) {
        String[] fields = line.split("\t", 2);
        lines.add(LocalDateTime.parse(fields[0]).minusMinutes(minutes) + "\t" + fields[1]);
      }
    }
    Files.write(dir.resolve(machine + ".log"), lines);
    // OTHER.log gets the second block, the lines shifted 10 minutes back, so only that time has
    // data from two machines.
    Files.write(dir.resolve("OTHER.log"), lines.subList(now.size(), 2 * now.size()));

    MetricManager metrics = MetricManager.getInstance();
    Filter all = new Filter(List.of());
    // LAST_HOUR gives 12 slices. RequestCount totals 4: two requests 10 minutes ago from each
    // machine. The blocks 290 minutes back and a minute ahead fall outside the window.
    JSONObject hour = metrics.getMetricReport(metric("H", "LAST_HOUR", -1, "RequestCount", "ServiceRunningInstancesMax"), all).toJSON();
    assertEquals(12, hour.getJSONArray("timeslices").length());
    assertEquals(4, total(hour, "RequestCount"));
    assertEquals(1, total(hour, "ServiceRunningInstancesMax"));
    // Filtering on this machine drops OTHER.log, leaving 2.
    assertEquals(2, total(metrics.getMetricReport(metric("H", "LAST_HOUR", -1, "RequestCount"), new Filter(List.of(machine))).toJSON(), "RequestCount"));
    // A 60-minute interval over LAST_DAY gives 24 slices. Slice 19 holds the 2 requests from 4 h
    // 50 min ago, and slice 23 holds the 4 from 10 minutes ago, for 6 in all.
    JSONObject day = metrics.getMetricReport(metric("D", "LAST_DAY", 60, "RequestCount"), all).toJSON();
    assertEquals(24, day.getJSONArray("timeslices").length());
    JSONArray perHour = day.getJSONArray("data").getJSONObject(0).getJSONArray("values");
    assertEquals(2, perHour.getInt(19));
    assertEquals(4, perHour.getInt(23));
    assertEquals(6, total(day, "RequestCount"));
    // The custom window of a minute either side of now, with interval 1, yields one slice holding
    // 2 requests.
    JSONObject custom = metrics.getMetricReport(metric("C", "CUSTOM", 1, "RequestCountTotal"), all).toJSON();
    assertEquals(1, custom.getJSONArray("timeslices").length());
    assertEquals(2, total(custom, "RequestCountTotal"));
    // An unknown "since" value makes the report fail.
    assertThrows(AdminException.class, () -> metrics.getMetricReport(metric("X", "SOMETIME", -1, "RequestCount"), all));
  }

  /**
   * Sums every value of each data entry for the named metric, counting JSON null as 0.
   */
  static double total(JSONObject report, String metric) {
    double total = 0;
    for (Object data : report.getJSONArray("data")) {
      if (((JSONObject) data).getString("metric").equals(metric)) {
        for (Object value : ((JSONObject) data).getJSONArray("values")) {
          total += value == JSONObject.NULL ? 0 : ((Number) value).doubleValue();
        }
      }
    }
    return total;
  }
}
