/*
 * Tests HttpUtil and Geoprocessor against a web application started on this machine for a test
 * site. Setup builds the base URL from the fully qualified local host name and the port the
 * application reports. The tests cover form posts, multipart file posts, GET with parameters,
 * posting streams, file downloads, mapping error answers and refused connections to exceptions,
 * and running a tool and a job through Geoprocessor.
 */
package com.esri.arcgis.discovery.admin.util;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import webapp.WebApplication;

class HttpUtilTest {

  @TempDir
  static Path home;
  static String server;

  @BeforeAll
  static void start() throws Exception {
    TestSite.open(home);
    // WebApplication.start returns the port it listens on, which goes into the base URL.
    server = "http://" + AGSIPUtil.getFQLocalHost() + ":" + WebApplication.start() + "/arcgis";
  }

  @AfterAll
  static void leaveSite() throws Exception {
    TestSite.close();
  }

  /**
   * Takes alternating keys and values. An odd count throws on the missing value, and a repeated
   * key keeps its last value.
   */
  static Map<String, String> params(String... keysAndValues) {
    Map<String, String> params = new HashMap<String, String>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      params.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return params;
  }

  @Test
  void formMultipartAndGetRequestsReachTheMachinesAdmin() throws Exception {
    JSONObject local = HttpUtil.postPropsToURL(server + "/admin/local/isSiteConfigured", params("arguments", "[]"), null, null);
    assertTrue(local.getBoolean("result"));
    String tool = server + "/rest/services/Tools/Echo/GPServer/Echo";
    // The space and ampersand must be encoded in the form, or the echoed text would come back
    // split or cut.
    JSONObject executed = HttpUtil.postPropsToURL(tool + "/execute", params("text", "a b&c"), null, null);
    assertEquals("a b&c", executed.getJSONArray("results").getJSONObject(0).getJSONObject("value").getString("text"));

    Path file = Files.write(home.resolve("in.txt"), "file text".getBytes(StandardCharsets.UTF_8));
    // The first map names form fields to local file paths and the second holds plain fields. The
    // job output echoes the file contents and n, as checked below.
    String jobId = HttpUtil.postFilesToURL(tool + "/submitJob", params("in", file.toString()), params("n", "2"), null, null).getString("jobId");
    // The test expects the job to have already succeeded when its status is first read.
    InputStream status = HttpUtil.getFromURL(tool + "/jobs/" + jobId, params("token", "t"), null, null);
    assertEquals("esriJobSucceeded", new JSONObject(new String(StreamUtil.readBytesFromStream(status), StandardCharsets.UTF_8)).getString("jobStatus"));
    // A null parameter map is allowed and sends no fields.
    JSONObject output = HttpUtil.postPropsToURL(tool + "/jobs/" + jobId + "/results/output", null, null, null).getJSONObject("value");
    assertEquals("file text", output.getString("in"));
    assertEquals("2", output.getString("n"));

    // Each map key is the form field name the stream's contents are sent under.
    Map<String, InputStream> streams = new HashMap<String, InputStream>();
    streams.put("in", new ByteArrayInputStream("stream text".getBytes(StandardCharsets.UTF_8)));
    JSONObject posted = HttpUtil.postInputStreamToURL(tool + "/execute", streams, null, null, null);
    assertEquals("stream text", posted.getJSONArray("results").getJSONObject(0).getJSONObject("value").getString("in"));
  }

  @Test
  void downloadsAFileWithItsName() throws Exception {
    // The file is written to the first output directory's physical path and fetched through its
    // virtual path.
    ServerDirectory output = SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.OUTPUT)[0];
    Files.write(Paths.get(output.getDirectoryPath(), "map.txt"), new byte[] {1, 2, 3});
    HttpUtil.DownloadFileResponse download = HttpUtil.getDownloadFileResponseFromURL(server + output.getVirtualPath() + "/map.txt", null, null, null);
    // The name and length 3 come from the download response, matching the three bytes written.
    assertEquals("map.txt", download.getFilename());
    assertEquals(3, download.getFileLength());
    assertArrayEquals(new byte[] {1, 2, 3}, StreamUtil.readBytesFromStream(download.getInstream()));
  }

  @Test
  void errorAnswersAndUnreachableMachinesBecomeErrors() throws Exception {
    String url = server + "/admin/local/noSuchOperation";
    // For an unknown operation, the message carries the URL and the operation name
    // "noSuchOperation".
    Exception e = assertThrows(Exception.class, () -> HttpUtil.assertResponseSuccess(HttpUtil.postPropsToURL(url, null, null, null), url));
    assertEquals(AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(url, "noSuchOperation").message(), e.getMessage());
    // When success is false, the expected message carries the answer's single message "m".
    e = assertThrows(Exception.class, () -> HttpUtil.assertResponseSuccess(new JSONObject("{\"success\":false,\"messages\":[\"m\"]}"), url));
    assertEquals(AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(url, "m").message(), e.getMessage());
    String job = server + "/rest/services/Tools/Echo/GPServer/Echo/jobs/none";
    // A geoprocessing error answer is raised as the more specific HttpException, with the
    // service's error text in the message.
    HttpException error = assertThrows(HttpException.class, () -> HttpUtil.assertResponseSuccess(HttpUtil.postPropsToURL(job, null, null, null), job));
    assertEquals(AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(job, "Invalid job or parameter: Echo/jobs/none").message(), error.getMessage());
    // An answer with success true passes without throwing.
    HttpUtil.assertResponseSuccess(new JSONObject("{\"success\":true}"), url);

    int closed;
    // Binds an ephemeral port and closes it at once, leaving a port number with no listener for
    // the unreachable cases.
    try (ServerSocket socket = new ServerSocket(0)) {
      closed = socket.getLocalPort();
    }
    String host = AGSIPUtil.getFQLocalHost();
    IOException unreachable = assertThrows(IOException.class,
        () -> HttpUtil.postPropsToURL("http://" + host + ":" + closed + "/arcgis/admin", null, null, null));
    // The connection error message names only the host, not the port or path.
    assertEquals(AgsadminLogCode.AGS_CONNECTION_ERROR.params(host).message(), unreachable.getMessage());
    assertTrue(HttpUtil.isURLAlive(server + "/admin"));
    assertFalse(HttpUtil.isURLAlive("http://" + host + ":" + closed + "/arcgis/admin"));
    // HTTPS against the plain HTTP port also counts as not alive.
    assertFalse(HttpUtil.isURLAlive(server.replace("http:", "https:") + "/admin"));
  }

  @Test
  void geoprocessorRunsAToolAndAJobOfTheSitesServiceOnThisMachine() throws Exception {
    // Before this machine is registered with the site, the Geoprocessor constructor refuses with
    // the unregistered message naming this host. After registration the same call works.
    assertEquals(AgsadminLogCode.MACHINE_UNREGISTERED_WITH_SITE.params(AGSIPUtil.getFQLocalHost()).message(),
        assertThrows(AdminException.class, () -> new Geoprocessor("Tools", "Echo")).getMessage());
    TestSite.registerThisMachine();
    Geoprocessor tools = new Geoprocessor("Tools", "Echo");
    Map<String, String> input = params("text", "a b&c");
    // Calls address the task "Echo Text" of the Tools/Echo service; the input is the same encoded
    // text as in the direct post test.
    JSONObject executed = tools.execute("Echo Text", input);
    assertEquals("a b&c", executed.getJSONArray("results").getJSONObject(0).getJSONObject("value").getString("text"));
    String jobId = tools.submitJob("Echo Text", input).getString("jobId");
    assertEquals("esriJobSucceeded", tools.checkStatus("Echo Text", jobId).getString("jobStatus"));
    assertEquals("a b&c", tools.getResult("output", "Echo Text", jobId).getJSONObject("value").getString("text"));
    // Asking for a result of a job id that does not exist throws an AdminException.
    assertThrows(AdminException.class, () -> tools.getResult("output", "Echo Text", "none"));
  }
}
