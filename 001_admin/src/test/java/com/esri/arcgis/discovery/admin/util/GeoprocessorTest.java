package com.esri.arcgis.discovery.admin.util;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.util.AGSIPUtil;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeoprocessorTest {

  @TempDir
  static Path home;

  @BeforeAll
  static void open() throws Exception {
    TestSite.open(home);
  }

  @AfterAll
  static void close() throws Exception {
    TestSite.close();
  }

  @Test
  void runsAToolAndAJobOfTheSitesGeoprocessingServiceOnThisMachine() throws Exception {
    assertEquals(AgsadminLogCode.MACHINE_UNREGISTERED_WITH_SITE.params(AGSIPUtil.getFQLocalHost()).message(),
        assertThrows(AdminException.class, () -> new Geoprocessor("Tools", "Echo")).getMessage());
    TestSite.registerThisMachine();
    Geoprocessor tools = new Geoprocessor("Tools", "Echo");
    Map<String, String> input = Collections.singletonMap("text", "a b&c");

    JSONObject executed = tools.execute("Echo Text", input);
    assertEquals("a b&c", executed.getJSONArray("results").getJSONObject(0).getJSONObject("value").getString("text"));
    String jobId = tools.submitJob("Echo Text", input).getString("jobId");
    assertEquals("esriJobSucceeded", tools.checkStatus("Echo Text", jobId).getString("jobStatus"));
    assertEquals("a b&c", tools.getResult("output", "Echo Text", jobId).getJSONObject("value").getString("text"));
    assertThrows(AdminException.class, () -> tools.getResult("output", "Echo Text", "none"));
  }
}
