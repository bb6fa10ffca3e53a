package com.esri.arcgis.discovery.admin.cluster;

import static com.esri.arcgis.discovery.admin.AgsadminLogCode.*;
import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;
import com.esri.arcgis.discovery.util.ExceptionUtil;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import javax.naming.Context;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClusterManagerTest {

  @TempDir
  static Path home;
  /**
   * The name of this machine as registered by TestSite, set once in open.
   */
  static String m;
  static ClusterManager clusters;

  @BeforeAll
  static void open() throws Exception {
    clusters = TestSite.open(home).getClusterManager();
    m = TestSite.registerThisMachine();
  }

  @AfterAll
  static void close() throws Exception {
    TestSite.close();
  }

  /**
   * Returns a string such as "STARTED STOPPED/STOPPED": the cluster's configured state, then the
   * machine's configured and real-time states separated by a slash.
   */
  static String states(String cluster) throws Exception {
    JSONObject machine = Status.toJSON(SiteManager.getInstance().getServerMachineManager().getServerMachineStatus(m));
    return Cluster.toJSON(clusters.getCluster(cluster)).getString("configuredState") + " " + machine.get("configuredState") + "/"
        + machine.get("realTimeState");
  }

  static ClusterProtocol tcp(int port) {
    ClusterProtocol protocol = new ClusterProtocol(ClusterProtocolType.TCP);
    protocol.setTCPClusterPort(port);
    return protocol;
  }

  static void assertFails(String message, Executable call) {
    assertEquals(message, ExceptionUtil.getActualCause(assertThrows(AdminException.class, call)).getMessage());
  }

  @Test
  @Order(1)
  void aClusterOfThisMachineStartsStopsRestartsMovesItsPortLosesAndRegainsItAndIsDeleted() throws Exception {
    Map<String, Integer> ports = SiteManager.getInstance().getServerMachineManager().getServerMachineConfig(m).getAllPorts();
    int port = TestSite.createCluster("c", m).getProtocol().getTCPClusterPort();
    // A new cluster takes the port one above the highest port of the machine. If that were 4004,
    // the cluster gets 4005 and, by the check below, the default cluster gets 4006.
    assertEquals(Collections.max(ports.values()) + 1, port);
    assertEquals("STARTED STARTED/STARTED", states("c"));
    assertEquals("c", clusters.getAllClusters()[0].getClusterName());
    assertEquals("c", clusters.getClusterForMachine(m).getClusterName());
    // The machine moved out of the default cluster into "c".
    assertEquals(0, clusters.getDefaultCluster().getMachines().length);
    assertEquals(port + 1, clusters.getDefaultCluster().getProtocol().getTCPClusterPort());
    // The lookup info points at this machine's naming port.
    assertEquals(m + ":" + ports.get("NamingPort"), clusters.getClusterLookupInfos().get("c").getProperty(Context.PROVIDER_URL));

    clusters.stopCluster("c");
    assertEquals("STOPPED STOPPED/STOPPED", states("c"));
    clusters.startCluster("c");
    assertEquals("STARTED STARTED/STARTED", states("c"));
    clusters.stopCluster("c");
    // restartAllClusters also starts the stopped "c".
    clusters.restartAllClusters();
    assertEquals("STARTED STARTED/STARTED", states("c"));

    int free;
    // Port 0 lets the system pick a free port. The socket is closed before editProtocol so the
    // cluster can bind that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      free = socket.getLocalPort();
    }
    clusters.editProtocol("c", tcp(free));
    assertEquals(free, clusters.getCluster("c").getProtocol().getTCPClusterPort());
    // Moving the port leaves the cluster and machine running.
    assertEquals("STARTED STARTED/STARTED", states("c"));

    clusters.removeServerMachines("c", new String[] {m});
    // The cluster stays configured as started, while its only machine, moved back to the default
    // cluster, stops.
    assertEquals("STARTED STOPPED/STOPPED", states("c"));
    assertEquals(m, clusters.getDefaultCluster().getMachines()[0]);
    clusters.addServerMachines("c", new String[] {m});
    assertEquals("STARTED STARTED/STARTED", states("c"));
    // After deletion no cluster lists the machine any more.
    clusters.deleteCluster("c");
    assertNull(clusters.getCluster("c"));
    assertNull(clusters.getClusterForMachine(m));
    assertEquals(0, clusters.getAllClusters().length);
  }

  @Test
  @Order(2)
  void addingMachinesAsAJobWritesItsMessagesAndSteps() throws Exception {
    Cluster a = new Cluster("a");
    // The cluster starts without machines, and the job adds this one.
    a.setProtocol(new ClusterProtocol(ClusterProtocolType.TCP));
    clusters.createCluster(a);
    AsyncJobsManager jobs = SiteManager.getInstance().getAsyncJobsManager();
    String id = clusters.addServerMachinesAsync("a", new String[] {m});
    // Polls up to 500 times at 20 ms, about ten seconds, for the job to finish.
    for (int i = 0; i < 500 && jobs.getJobStatus(id) != AsyncJobStatus.COMPLETED; i++)
      Thread.sleep(20);
    assertEquals(0, jobs.getJobErrors(id).length);
    assertArrayEquals(new String[] {MC_VAL_ASYNC_MSG.params(m).message(), DEPLOYING_SVCS_MSG.params(m).message(),
        STARTING_SVR_ON_MC.params(m).message()}, jobs.getJobMessages(id));
    // There are two steps and the current step equals the total, so the job ran to its end.
    assertEquals(2, jobs.getJobAttribute(id, AsyncJobsManager.TOTAL_STEPS));
    assertEquals(2, jobs.getJobAttribute(id, AsyncJobsManager.CURRENT_STEP));
    assertEquals("STARTED STARTED/STARTED", states("a"));
  }

  @Test
  @Order(3)
  void handlerCachesClearOnTheSitesMachinesAndAnUnreachableOneIsFlaggedForSynchronization() throws Exception {
    ServerMachineManager machines = SiteManager.getInstance().getServerMachineManager();
    ServerMachine silent = new ServerMachine("127.0.0.2");
    // The socket is closed once its port is read, so nothing listens at the admin URL and the
    // machine is unreachable.
    try (ServerSocket socket = new ServerSocket(0)) {
      silent.setAdminURL("http://127.0.0.2:" + socket.getLocalPort() + "/arcgis/admin");
    }
    ServerMachineConfig config = new ServerMachineConfig();
    config.setMachineName("127.0.0.2");
    // The machine is stored directly in the config store instead of being registered through the
    // manager.
    machines.getConfigStore().putServerMachine(silent);
    machines.getConfigStore().putServerMachineConfig(config);
    // Clearing the SOAP cache across the site's machines cannot reach the silent one, which is
    // then flagged for synchronization.
    SoapConfigManager.clearSoapCache();
    assertTrue(machines.getServerMachine("127.0.0.2").shouldSynchronize());
    // The flag is reset so the next check shows that reinitializing REST sets it again.
    machines.setSynchronizeFlag(false, "127.0.0.2");
    RestConfigManager.reinitializeRest();
    assertTrue(machines.getServerMachine("127.0.0.2").shouldSynchronize());
  }

  @Test
  @Order(4)
  void membershipAndProtocolRulesRefuseWithTheirErrors() throws Exception {
    // This value is kept to show below that setting a cluster's own current port is accepted.
    int port = clusters.getCluster("a").getProtocol().getTCPClusterPort();
    assertFails(CLUSTER_ALREADY_EXISTS.params("a").message(), () -> clusters.createCluster(new Cluster("a")));
    assertFails(MACHINE_IN_EXISTING_CLUSTER.params(m).message(), () -> TestSite.createCluster("b", m));
    assertFails(UNREGISTERED_MACHINE_ADDED.params("NONE").message(), () -> TestSite.createCluster("b", "NONE"));
    assertFails(CLUSTER_DOES_NOT_EXIST.params("b").message(), () -> clusters.startCluster("b"));

    int machinePort = SiteManager.getInstance().getServerMachineManager().getServerMachineConfig(m).getAllPorts().get("EJBPort");
    // The machine's EJB port already holds this port, so it is refused.
    assertFails(TCP_PORT_IN_USE.params(machinePort).message(), () -> clusters.editProtocol("a", tcp(machinePort)));
    clusters.editProtocol("a", tcp(port));
    assertEquals(port, clusters.getCluster("a").getProtocol().getTCPClusterPort());

    assertFails(UNREGISTERED_MACHINE.params("NONE").message(), () -> clusters.addServerMachines("a", new String[] {"NONE"}));
    assertFails(SERVER_MACHINE_NONLOCAL.params("NONE", "a").message(), () -> clusters.removeServerMachines("a", new String[] {"NONE"}));
    assertFails(UNREADABLE_MACHINE.params("127.0.0.2").message(), () -> clusters.addServerMachines("a", new String[] {"127.0.0.2"}));
    // None of the failed calls changed the membership.
    assertArrayEquals(new String[] {m}, clusters.getCluster("a").getMachines());
  }

  @Test
  @Order(5)
  void theReachableMachinesJoinWhenAnotherIsUnreachable() throws Exception {
    clusters.removeServerMachines("a", new String[] {m});
    // The call as a whole reports the unreachable machine, yet the reachable one still joins and
    // starts.
    assertFails(UNREADABLE_MACHINE.params("127.0.0.2").message(), () -> clusters.addServerMachines("a", new String[] {m, "127.0.0.2"}));
    assertArrayEquals(new String[] {m}, clusters.getCluster("a").getMachines());
    assertEquals("STARTED STARTED/STARTED", states("a"));
  }
}
