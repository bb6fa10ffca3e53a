/*
 * Tests registering, starting, stopping, editing, renaming and unregistering this host as a server
 * machine of a site opened under a temporary home. The three tests run in a fixed order and share
 * state. The first registers the machine, the second runs it inside cluster "c", and the third
 * renames it, unregisters it and leaves the site with no machines and no site key. Helper methods
 * fetch the manager through SiteManager on each call, pick unused ports, format a machine's status
 * as "configured/real-time", and write the local machine config before each registration attempt.
 */
package com.esri.arcgis.discovery.admin.machine;

import static com.esri.arcgis.discovery.admin.AgsadminLogCode.*;
import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TomcatUtil;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Order annotations fix the sequence, because each test relies on what the previous one left
 * behind: a registered machine, then a started one in cluster "c".
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerMachineManagerTest {

  @TempDir
  static Path home;
  /**
   * The fully qualified name of this host; it is the machine every test registers, renames or
   * unregisters.
   */
  static String m = AGSIPUtil.getFQLocalHost();

  @BeforeAll
  static void open() throws Exception {
    TestSite.open(home);
  }

  @AfterAll
  static void close() throws Exception {
    TestSite.close();
  }

  static ServerMachineManager machines() throws Exception {
    return SiteManager.getInstance().getServerMachineManager();
  }

  /**
   * Binds an ephemeral port and closes it at once, returning a number that nothing listens on at
   * that moment. It serves as an admin URL that cannot answer, and as new port values.
   */
  static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /**
   * Joins the two states from the status JSON, giving for example "STARTED/STOPPED".
   */
  static String status(String machine) throws Exception {
    JSONObject json = Status.toJSON(machines().getServerMachineStatus(machine));
    return json.get("configuredState") + "/" + json.get("realTimeState");
  }

  /**
   * Writes this host's machine config and sets up the app server with the admin user from
   * AdminProperties and the site password. It is called before each registration in the first
   * test, because a failed registration leaves no config behind.
   */
  static void configure() throws Exception {
    ServerMachineConfig config = new ServerMachineConfig();
    config.setMachineName(m);
    ServerMachineConfigurator.configure(config, null);
    ServerMachineConfigurator.initializeAppServer(config, AdminProperties.get("APP_SERVER_ADMIN_USER"),
        SiteManager.getInstance().getConfigStore().getSitePassword());
  }

  @Test
  @Order(1)
  void registersThisMachineWithItsPortsAndAdminUrlOnceItReachesTheRegisteredData() throws Exception {
    // Both "localhost" and a name with an underscore are refused as HOSTNAME_INVALID.
    for (String name : new String[] {"localhost", "my_host"}) {
      assertEquals(HOSTNAME_INVALID.message(),
          assertThrows(AdminException.class, () -> machines().registerServerMachine(new ServerMachine(name))).getMessage());
    }
    ServerMachine silent = new ServerMachine(m);
    // The port is free, so the admin URL cannot answer. Only the start of the message is compared:
    // the ADMIN_URL_UNREACHABLE text with the URL, the machine and an empty third parameter.
    silent.setAdminURL("http://" + m + ":" + freePort() + "/arcgis/admin");
    assertTrue(assertThrows(AdminException.class, () -> machines().registerServerMachine(silent)).getMessage()
        .startsWith(ADMIN_URL_UNREACHABLE.params(silent.getAdminURL(), m, "").message()));

    // The share folder is registered as the data item "/fileShares/maps" but is not created yet.
    Path share = home.resolve("share");
    SiteManager.getInstance().getDataspaceManager().registerItem(DataItem.fromJson(
        new JSONObject().put("path", "/fileShares/maps").put("type", "folder").put("info", new JSONObject().put("path", share))));
    configure();
    // Registration with the data-store check fails while the share is missing, and the root cause
    // names the machine and 'maps'. Afterwards neither the local machine config nor any registered
    // machine remains.
    AdminException e = assertThrows(AdminException.class, () -> machines().registerServerMachineAndCheckDataStores(new ServerMachine(m)));
    assertEquals(SERVER_MACHINE_DATA_ACCESS.params(m, "'maps'").message(), ExceptionUtil.getActualCause(e).getMessage());
    assertNull(ServerMachineConfigurator.getServerMachineConfig());
    assertEquals(0, machines().getAllServerMachines().length);

    // Once the folder exists, the same registration passes.
    Files.createDirectory(share);
    configure();
    machines().registerServerMachineAndCheckDataStores(new ServerMachine(m));
    // The admin URL is built from the HTTP port read from the web server's Tomcat configuration.
    int port = TomcatUtil.getHttpPortNumber(PathFinder.getWebServerHomeDir(false));
    assertEquals("http://" + m + ":" + port + "/arcgis/admin", machines().getServerMachine(m).getAdminURL());
    Map<String, Integer> ports = ServerMachineConfigurator.getServerMachineConfig().getAllPorts();
    // Comparing lists checks that the port map keeps the order of getAllPortNames, not just the
    // same keys.
    assertEquals(Arrays.asList(ServerMachineConfig.getAllPortNames()), Arrays.asList(ports.keySet().toArray()));
    // The assigned ports are three distinct numbers, each within 4000 to 4999, and the site's
    // stored copy matches the local config.
    assertEquals(3, new HashSet<>(ports.values()).size());
    for (int p : ports.values())
      assertTrue(p >= 4000 && p <= 4999);
    assertEquals(ports, machines().getServerMachineConfig(m).getAllPorts());
    // A second registration of the same host fails, with MACHINE_ALREADY_REGISTERED as its root
    // cause.
    e = assertThrows(AdminException.class, () -> machines().registerServerMachine(new ServerMachine(m)));
    assertEquals(MACHINE_ALREADY_REGISTERED.params(m).message(), ExceptionUtil.getActualCause(e).getMessage());
  }

  @Test
  @Order(2)
  void startsAndStopsThisMachineAndReportsItsStatus() throws Exception {
    // The machine from the first test is registered but stopped, and no machine is available.
    // Before it joins a cluster, starting it fails with START_MACHINE_ERROR.
    assertEquals(m, machines().getAllServerMachines()[0].getMachineName());
    assertEquals("STOPPED/STOPPED", status(m));
    assertTrue(machines().getAvailableServerMachines().isEmpty());
    assertEquals(START_MACHINE_ERROR.message(),
        assertThrows(AdminException.class, () -> machines().startServerMachine(m, false)).getMessage());

    // Creating cluster "c" with this machine brings it to STARTED/STARTED without an explicit
    // start call.
    TestSite.createCluster("c", m);
    assertEquals("STARTED/STARTED", status(m));
    assertEquals(Collections.singleton(m), machines().getAvailableServerMachines().keySet());
    machines().stopServerMachine(m, false);
    // Waits up to one minute for the status of each listed machine.
    Map<String, Status> statuses = machines().getServerMachinesStatus(Arrays.asList(m), 1, TimeUnit.MINUTES);
    assertEquals(State.STOPPED, statuses.get(m).getRealTimeState());
    assertEquals("STOPPED/STOPPED", status(m));
    machines().startServerMachine(m, false);
    assertEquals("STARTED/STARTED", status(m));

    machines().setSynchronizeFlag(true, m);
    assertTrue(machines().getServerMachine(m).shouldSynchronize());
    machines().setSynchronizeFlag(false, m);
    assertFalse(machines().getServerMachine(m).shouldSynchronize());
    // Setting the flag on an unknown name fails, and the message names that machine.
    assertEquals(FAILED_TO_RETURN_SERVER_MACHINE_CONFIG.params("NONE").message(),
        assertThrows(AdminException.class, () -> machines().setSynchronizeFlag(true, "NONE")).getMessage());
  }

  @Test
  @Order(3)
  void editsPortsRenamesAndUnregistersThisMachine() throws Exception {
    ServerMachineConfig config = new ServerMachineConfig();
    config.setMachineName(m);
    Map<String, Integer> ports = new HashMap<>();
    // New port values come from freePort. The config gets a copy of the map, so this map stays as
    // the expected value for both the site's copy and the local config.
    for (String name : ServerMachineConfig.getAllPortNames())
      ports.put(name, freePort());
    config.setAllPorts(new HashMap<>(ports));
    machines().editServerMachine(new ServerMachine(m), config);
    assertEquals(ports, machines().getServerMachineConfig(m).getAllPorts());
    assertEquals(ports, ServerMachineConfigurator.getServerMachineConfig().getAllPorts());
    assertEquals("STARTED/STARTED", status(m));

    String[][] refused = {{"NONE", "x", MC_NONEXIST_MSG.params("NONE").message()},
        {m, "localhost", CANNOT_USE_LOCALHOST.message()}, {m, "127.0.0.1", HOSTNAME_INVALID.message()}};
    for (String[] rename : refused) {
      AdminException e = assertThrows(AdminException.class, () -> machines().renameServerMachine(rename[0], rename[1]));
      assertEquals(rename[2], ExceptionUtil.getActualCause(e).getMessage());
    }
    // the host is renamed: the machine takes the host's new name in its cluster, then, out of it, its old one again
    String other = "127.1";
    System.setProperty("MACHINE_NAME", other);
    machines().renameServerMachine(m, other);
    assertNull(machines().getServerMachine(m));
    assertTrue(machines().getServerMachine(other).getAdminURL().startsWith("http://" + other + ":"));
    assertEquals(other, SiteManager.getInstance().getClusterManager().getCluster("c").getMachines()[0]);
    assertEquals(other, ServerMachineConfigurator.getServerMachineConfig().getMachineName());
    assertEquals("STARTED/STARTED", status(other));
    // The machine is taken out of cluster "c" before being renamed back, and afterwards it reports
    // STOPPED/STOPPED.
    SiteManager.getInstance().getClusterManager().removeServerMachines("c", new String[] {other});
    System.setProperty("MACHINE_NAME", m);
    machines().renameServerMachine(other, m);
    assertEquals(m, ServerMachineConfigurator.getServerMachineConfig().getMachineName());
    assertEquals("STOPPED/STOPPED", status(m));

    ConfigStore store = SiteManager.getInstance().getConfigStore();
    store.putServerMachine(new ServerMachine("gone.invalid")); // a machine whose name no longer resolves, in no cluster
    // Cluster "d" holds another unresolvable name. Unregistering "gone.invalid" removes only that
    // machine and leaves d's membership as it was.
    Cluster d = new Cluster("d");
    d.addMachine("not.gone.invalid");
    store.putCluster(d);
    machines().unregisterServerMachine("gone.invalid");
    assertNull(machines().getServerMachine("gone.invalid"));
    assertTrue(store.getCluster("d").hasMachine("not.gone.invalid"));
    // Unregistering the last machine leaves no machines and no site key, disconnects the config
    // store factory and clears the local config. This is why this test runs last.
    machines().unregisterServerMachine(m);
    assertEquals(0, store.getAllServerMachines().length);
    assertFalse(store.siteKeyExists());
    assertFalse(ConfigStoreFactory.isConnected());
    assertNull(ServerMachineConfigurator.getServerMachineConfig());
  }
}
