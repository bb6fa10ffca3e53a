/*
 * Drives FSConfigStore through the ConfigStore interface on a fresh temporary root for each test.
 * It opens new instances on the same root to show that data written by one is read back from disk
 * by another. It covers every kind of stored entry, the cap on startup reports, the results for
 * absent entries and typed async job attributes. It also covers cluster locks shared across
 * threads, and a site lock held by a separate JVM that the test starts.
 */
package com.esri.arcgis.discovery.admin.store.file;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocol;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocolType;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupReport;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupState;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.store.ConfigStoreType;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.logging.LogConfig;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FSConfigStoreTest {

  /**
   * Folder, service name, service type and machine name, used in that order as the store keys for
   * reports.
   */
  private static final String[] SVC = {"Utilities", "Geometry", "GeometryServer", "HOST1.example"};

  /**
   * An instance field, so each test gets its own empty store root.
   */
  @TempDir
  Path root;

  /**
   * Each call builds a new store object on the same root, so a value read through a second call
   * must come from what the first wrote.
   */
  private ConfigStore open() throws Exception {
    ConfigStoreConnection conn = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
    conn.setConfigStoreClass(FSConfigStore.class.getName());
    conn.setConnectionString(root.toString());
    return ConfigStoreFactory.getConfigStore(conn, true);
  }

  @Test
  void whatIsKeptComesBackFromAFreshInstance() throws Exception {
    ConfigStore store = open();
    ServerMachine machine = new ServerMachine(SVC[3]);
    machine.setAdminURL("http://host1.example:6080/arcgis/admin");
    machine.setConfiguredState(State.STARTED);
    store.putServerMachine(machine);
    ServerMachineConfig config = new ServerMachineConfig();
    config.setMachineName(SVC[3]);
    config.getAllPorts().put("JMXPort", 4000);
    store.putServerMachineConfig(config);
    Cluster cluster = new Cluster("default");
    cluster.addMachine(SVC[3]);
    cluster.setProtocol(new ClusterProtocol(ClusterProtocolType.TCP));
    store.putCluster(cluster);
    store.putMetric(Metric.fromJSONString("{reportname:'usage',since:'LAST_DAY',queries:[{resourceURIs:['services'],metrics:['RequestCount']}]}"));
    store.putFolder(new Folder(SVC[0]));
    Service service = new Service(SVC[1], SVC[2]);
    service.setClusterName("default");
    store.putService(SVC[0], service);
    // Reports are only kept once activated for the service and machine; the last argument is the
    // most kept, here 1.
    store.activateServiceStartupReports(SVC[0], SVC[1], SVC[2], SVC[3], 1);
    ServiceStartupReport report = new ServiceStartupReport(new FQServiceName(SVC[0], SVC[1], SVC[2]), SVC[3]);
    report.putState(ServiceStartupState.STARTED);
    store.putServiceStartupReport(SVC[0], SVC[1], SVC[2], SVC[3], report);
    Item pkg = new Item("map.kmz");
    pkg.setItemID("i1");
    store.putPkg(pkg);
    store.putServerDir(new ServerDirectory("arcgiskml", "/dirs/kml", "/rest/directories/arcgiskml", ServerDirectoryType.KML));
    store.putLogConfig(LogConfig.defaultLogConfig("/logs", "/stats"));
    store.putSystemProperties(new SystemProperties("{uploadFileExtensionWhitelist:'kmz'}"));
    store.putExtensionFile("ext/Hello.soe", new ByteArrayInputStream(new byte[] {7}));

    ConfigStore again = open();
    // The machine was stored as "HOST1.example" and is found as "host1.EXAMPLE", so machine lookup
    // ignores case.
    ServerMachine m = again.getServerMachine("host1.EXAMPLE");
    assertEquals(State.STARTED, m.getConfiguredState());
    assertEquals(machine.getAdminURL(), m.getAdminURL());
    assertEquals(4000, again.getServerMachineConfig(SVC[3]).getAllPorts().get("JMXPort"));
    assertEquals(ClusterProtocolType.TCP, again.getCluster("default").getProtocol().getType());
    assertEquals("default", again.getClusterForMachine("host1.example").getClusterName());
    assertEquals("RequestCount", again.getMetric("usage").getMetricQueries()[0].metrictypes[0]);
    assertEquals(SVC[0], again.getAllFolders()[0].getName());
    assertEquals("default", again.getService(SVC[0], SVC[1], SVC[2]).getClusterName());
    assertEquals(1, again.getNumberOfReports(SVC[0], SVC[1], SVC[2], SVC[3]));
    assertEquals(ServiceStartupState.STARTED, again.getAllServiceStartupReports(SVC[0], SVC[1], SVC[2], SVC[3])[0].getState());
    assertTrue(again.existsPkg("i1"));
    assertEquals("map.kmz", again.getAllPkgs()[0].getItemName());
    assertEquals("/dirs/kml", again.getAllServerDirs(ServerDirectoryType.KML)[0].getDirectoryPath());
    // Asking for a directory type that was never stored gives an empty array, not null.
    assertEquals(0, again.getAllServerDirs(ServerDirectoryType.CACHE).length);
    assertEquals(LogConfig.defaultLogConfig("/logs", "/stats").getLogLevel(), again.getLogConfig().getLogLevel());
    assertEquals("kmz", again.getSystemProperties().getString("uploadFileExtensionWhitelist"));
    // The extension file name keeps its "ext/" subpath, and its content comes back byte for byte.
    assertArrayEquals(new String[] {"ext/Hello.soe"}, again.getAllExtensionFilenames());
    try (InputStream in = again.getExtensionFile("ext/Hello.soe")) {
      assertArrayEquals(new byte[] {7}, in.readAllBytes());
    }
  }

  @Test
  void startupReportsKeepTheNewestUpToTheMaximumInTheirOrder() throws Exception {
    ConfigStore store = open();
    // With a cap of 2, three puts keep only the newest two, listed oldest first: "second" then
    // "third".
    store.activateServiceStartupReports(SVC[0], SVC[1], SVC[2], SVC[3], 2);
    for (String message : new String[] {"first", "second", "third"}) {
      ServiceStartupReport report = new ServiceStartupReport(new FQServiceName(SVC[0], SVC[1], SVC[2]), SVC[3]);
      report.putMessage(message);
      store.putServiceStartupReport(SVC[0], SVC[1], SVC[2], SVC[3], report);
      // The short sleep separates successive puts in time.
      Thread.sleep(2);
    }
    ServiceStartupReport[] reports = open().getAllServiceStartupReports(SVC[0], SVC[1], SVC[2], SVC[3]);
    assertEquals(2, reports.length);
    assertEquals("second", reports[0].getMessage());
    assertEquals("third", reports[1].getMessage());
  }

  @Test
  void absentEntriesGiveNullOrEmptyAndJobAttributesKeepTheirTypes() throws Exception {
    ConfigStore store = open();
    assertNull(store.getServerMachine("x"));
    assertNull(store.getServerMachineConfig("x"));
    assertNull(store.getCluster("x"));
    assertNull(store.getClusterForMachine("x"));
    assertNull(store.getMetric("x"));
    assertNull(store.getSystemProperties());
    assertNull(store.getAsyncJobStatus("x"));
    assertNull(store.getAsyncJobAttr("x", "a"));
    assertEquals(0, store.getAllServerMachines().length + store.getAllClusters().length + store.getAllMetrics().length
        + store.getAllFolders().length + store.getAllServices("").length + store.getAllPkgs().length
        + store.getAllServerDirs().length + store.getAllPlatformServices().size() + store.getAsyncJobMessages("x").length
        + store.getAllServiceStartupReports(SVC[0], SVC[1], SVC[2], SVC[3]).length);
    // -1 marks reports that were never activated, unlike 0 for activated with none stored.
    assertEquals(-1, store.getNumberOfReports(SVC[0], SVC[1], SVC[2], SVC[3]));
    // An unknown platform service reads as STOPPED rather than null.
    assertEquals(State.STOPPED, store.getPlatformServiceStatus("x"));

    Date now = new Date();
    store.putAsyncJob("job");
    store.putAsyncJobAttr("job", "step", 3);
    store.putAsyncJobAttr("job", "startTime", now);
    // After a round trip through a new instance, the Integer stays an Integer and the Date
    // compares equal to the original.
    assertEquals(Integer.valueOf(3), open().getAsyncJobAttr("job", "step"));
    assertEquals(now, open().getAsyncJobAttrs("job").get("startTime"));
    assertArrayEquals(new String[] {"job"}, open().getAllAsyncJobs());
  }

  /**
   * Runs the task on another thread and unwraps ExecutionException so callers see the task's own
   * exception; the cast assumes that cause is an Exception.
   */
  private static <T> T inOtherThread(Callable<T> task) throws Exception {
    try {
      return Executors.newSingleThreadExecutor().submit(task).get();
    } catch (ExecutionException e) {
      throw (Exception) e.getCause();
    }
  }

  @Test
  void locksAreReentrantPerThreadAndTimeOut() throws Exception {
    ConfigStore a = open();
    ConfigStore b = open();
    // Releasing a lock that is not held does not throw.
    a.releaseClusterLock("c");
    a.acquireClusterLock("c", 0);
    // The same thread takes the lock again under "C", so locks are reentrant per thread and names
    // ignore case. After two acquires, one release still leaves the lock held.
    a.acquireClusterLock("C", 0);
    a.releaseClusterLock("c");
    long start = System.currentTimeMillis();
    // Another thread waits the full 200 ms timeout and then gets AdminException; the elapsed-time
    // check proves it waited.
    assertThrows(AdminException.class, () -> inOtherThread(() -> { b.acquireClusterLock("c", 200); return null; }));
    assertTrue(System.currentTimeMillis() - start >= 200);
    a.releaseClusterLock("c");
    // After the second release the count reaches zero and the other thread gets the lock at once.
    inOtherThread(() -> { b.acquireClusterLock("c", 0); b.releaseClusterLock("c"); return null; });
  }

  @Test
  void aLockHeldByAnotherProcessIsWaitedFor() throws Exception {
    // The child program connects an FSConfigStore to the same root, takes the site lock, prints
    // "locked" and then blocks reading standard input, so it holds the lock until it is killed.
    Path holder = root.resolve("Holder.java");
    Files.writeString(holder, "import com.esri.arcgis.discovery.admin.store.*;\n"
        + "public class Holder { public static void main(String[] a) throws Exception {\n"
        + "  ConfigStoreConnection c = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);\n"
        + "  c.setConnectionString(a[0]);\n"
        + "  ConfigStore s = new com.esri.arcgis.discovery.admin.store.file.FSConfigStore();\n"
        + "  s.connect(c); s.acquireSiteLock(-1); System.out.println(\"locked\"); System.in.read(); } }\n");
    // The classpath is built from the jar or class directory of each class the child program
    // needs, joined with the platform path separator.
    String cp = location(FSConfigStore.class) + File.pathSeparator + location(JSONObject.class)
        + File.pathSeparator + location(ConfigStoreConnection.class) + File.pathSeparator + location(AdminException.class);
    // The java launcher is given the .java source file directly and runs it without a separate
    // compile step.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, holder.toString(), root.toString())
        .redirectErrorStream(true).start();
    try {
      // Waiting for "locked" ensures the child holds the lock before this process tries for it.
      assertEquals("locked", new BufferedReader(new InputStreamReader(p.getInputStream())).readLine());
      ConfigStore store = open();
      assertThrows(AdminException.class, () -> store.acquireSiteLock(100));
      p.destroy();
      // Once the child is gone its lock can be taken within the 5000 ms allowed.
      p.waitFor();
      store.acquireSiteLock(5000);
      store.releaseSiteLock();
    } finally {
      // Kills the child even when an assertion fails, so no JVM is left holding the lock.
      p.destroyForcibly();
    }
  }

  private static String location(Class<?> c) throws Exception {
    // Returns the file-system path of the jar or class directory the class was loaded from.
    return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
  }
}
