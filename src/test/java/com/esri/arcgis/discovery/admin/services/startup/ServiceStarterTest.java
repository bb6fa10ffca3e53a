/*
 * Starts services for real on a one-machine "default" cluster made from this machine, and reads
 * results through ServiceStarter and ServiceManager.startServices. The first test undeploys what
 * it started. The stopped-machine test restarts the machine in a finally block, because all tests
 * share the site and the machine.
 */
package com.esri.arcgis.discovery.admin.services.startup;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class ServiceStarterTest {

  @TempDir
  static Path home;
  static String machine;
  static ServiceManager services;

  @BeforeAll
  static void site() throws Exception {
    services = TestSite.open(home).getServiceManager();
    machine = TestSite.registerThisMachine();
    TestSite.createCluster("default", machine);
  }

  @AfterAll
  static void leave() throws Exception {
    TestSite.close();
  }

  /**
   * Creates the service in the root folder ("") on the default cluster and returns its fully
   * qualified name for the starters.
   */
  static FQServiceName create(String name, String type, int minInstances, int maxStartupTime) throws Exception {
    Service service = new Service(name, type);
    service.setClusterName("default");
    service.setMinInstancesPerNode(minInstances);
    service.setMaxStartupTime(maxStartupTime);
    services.createService("", service, false);
    return new FQServiceName("", name, type);
  }

  /**
   * Takes the free instance count from the first stats entry for this one machine and treats it as
   * the number of running instances.
   */
  static int running(FQServiceName fqsn) throws Exception {
    Service service = services.getService("", fqsn.getServiceName(), fqsn.getServiceType());
    return services.getServiceStats("", service,
        Map.of(machine, SiteManager.getInstance().getServerMachineManager().getServerMachineConfig(machine)))[0].getFree();
  }

  @Test
  void startsOnTheClusterMachineFromItsReportsThenIsUndeployed() throws Exception {
    // With a minimum of 2 instances, the machine files two startup reports and two instances end
    // up free.
    FQServiceName fqsn = create("Geometry", "GeometryServer", 2, 300);
    ServiceStarter starter = new ServiceStarter(fqsn);
    starter.call();
    ServiceStartupResult result = starter.getStartupResult();
    // A null machine name asks for the overall state across the cluster.
    assertEquals(ServiceStartupState.STARTED, result.getState(null));
    assertEquals(ServiceStartupState.STARTED, result.getState(machine));
    assertEquals(2, result.getReports(machine).length);
    assertEquals(State.STARTED, services.getService("", "Geometry", "GeometryServer").getConfiguredState());
    assertEquals(2, running(fqsn));

    ServerMachine[] machines = {SiteManager.getInstance().getServerMachineManager().getServerMachine(machine)};
    // Undeploying from the one machine brings the free instance count back to 0.
    new ServiceUndeployer(fqsn).undeployService(machines, true);
    assertEquals(0, running(fqsn));
  }

  @Test
  void aStartOnAStoppedMachineFails() throws Exception {
    // The start runs while the machine is stopped, so the overall result is FAILED.
    SiteManager.getInstance().getServerMachineManager().stopServerMachine(machine, true);
    try {
      ServiceStartupResult result = services.startServices(List.of(create("Stopped", "GeometryServer", 1, 300))).get(0);
      assertEquals(ServiceStartupState.FAILED, result.getState(null));
    } finally {
      SiteManager.getInstance().getServerMachineManager().startServerMachine(machine, true);
    }
  }

  @Test
  @Timeout(10)
  void aStartThatNeverReportsTimesOutWithinTheStartupTime() throws Exception {
    // UnknownServer never reports back, so the result and the machine's first report are TIMEOUT,
    // and the service stays configured as STOPPED.
    FQServiceName fqsn = create("Unknown", "UnknownServer", 1, 1);
    ServiceStartupResult result = services.startServices(List.of(fqsn)).get(0);
    assertEquals(ServiceStartupState.TIMEOUT, result.getState(null));
    assertEquals(ServiceStartupState.TIMEOUT, result.getReports(machine)[0].getState());
    assertEquals(State.STOPPED, services.getService("", "Unknown", "UnknownServer").getConfiguredState());
  }
}
