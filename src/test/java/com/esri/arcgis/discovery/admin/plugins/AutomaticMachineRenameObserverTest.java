/*
 * Drives the automatic machine-rename observer through its start hooks against a temporary test
 * site with this machine registered, then checks the site's machine list and the machine config
 * file. The tests share the static site and rely on the @Order sequence. The first test writes the
 * configured name back before it ends. The second expects the site's entry to end up under this
 * machine's name again. The third leaves the entry as OLDNAME, which is safe only because it runs
 * last.
 */
package com.esri.arcgis.discovery.admin.plugins;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AutomaticMachineRenameObserverTest {

  @TempDir
  static Path home;
  static String machine;
  static ServerMachineManager machines;

  @BeforeAll
  static void openSite() throws Exception {
    machines = TestSite.open(home).getServerMachineManager();
    machine = TestSite.registerThisMachine();
  }

  @AfterAll
  static void closeSite() throws Exception {
    TestSite.close();
  }

  /**
   * Loads a fresh observer with the shared test context and calls its hooks in the node agent's
   * order; beforeStart must answer true, or the start would stop there.
   */
  private static AutomaticMachineRenameObserver start() throws Exception {
    AutomaticMachineRenameObserver observer = NodeAgent.load(new AutomaticMachineRenameObserver());
    assertTrue(observer.beforeStart());
    observer.afterStart();
    return observer;
  }

  @Test
  @Order(1)
  void keepsTheMachineWhenItsConfiguredNameNamesThisMachineOrIsNotInTheSite() throws Exception {
    // First pass: the configured name already names this machine, so neither the config nor the
    // site's entry changes.
    start();
    assertEquals(machine, ServerMachineConfigurator.getServerMachineConfig().getMachineName());
    assertNotNull(machines.getServerMachine(machine));
    ServerMachineConfig config = ServerMachineConfigurator.getServerMachineConfig();
    // The configured name now names a machine the site doesn't have; the observer leaves both the
    // config and this machine's entry as they are.
    config.setMachineName("OTHER");
    ServerMachineConfigurator.writeMachineConfig(config);
    start();
    assertEquals("OTHER", ServerMachineConfigurator.getServerMachineConfig().getMachineName());
    assertNotNull(machines.getServerMachine(machine));
    // Puts the configured name back so the later tests start from this machine's name.
    config.setMachineName(machine);
    ServerMachineConfigurator.writeMachineConfig(config);
  }

  @Test
  @Order(2)
  void renamesTheSitesMachineToThisMachinesName() throws Exception {
    // this machine joined the site as OLDNAME, a name it no longer has
    machines.renameServerMachineLocal(machine, "OLDNAME");
    // The observer finds the site's entry under the old name, renames it to this machine's name
    // and records the change in the admin log.
    start();
    assertNull(machines.getServerMachine("OLDNAME"));
    assertNotNull(machines.getServerMachine(machine));
    assertEquals(machine, ServerMachineConfigurator.getServerMachineConfig().getMachineName());
    assertTrue(NodeAgent.adminLog().contains(NodeAgentLogCode.MACHINE_NAME_CHANGED.params("OLDNAME", machine).message()));
  }

  @Test
  @Order(3)
  void aRenameThatFailsStopsTheStart() throws Exception {
    machines.renameServerMachineLocal(machine, "OLDNAME");
    // With MACHINE_NAME set to NEWNAME the rename fails; start() rethrows it as a
    // NodeAgentException whose cause carries the rename-failed message, and the site keeps
    // OLDNAME.
    System.setProperty("MACHINE_NAME", "NEWNAME");
    try {
      NodeAgentException e = assertThrows(NodeAgentException.class, () -> start());
      assertEquals(AgsadminLogCode.SERVER_MACHINE_RENAME_FAILED.params("OLDNAME").message(), e.getCause().getMessage());
      assertNotNull(machines.getServerMachine("OLDNAME"));
    } finally {
      // Cleared in finally so the property doesn't reach other test classes running in the same
      // JVM.
      System.clearProperty("MACHINE_NAME");
    }
  }
}
