package com.esri.arcgis.discovery.admin.system.handlers;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SoapConfigManagerTest {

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
  void handlerCachesClearOnTheSitesMachinesAndAnUnreachableOneIsFlaggedForSynchronization() throws Exception {
    ServerMachineManager machines = SiteManager.getInstance().getServerMachineManager();
    String m = TestSite.registerThisMachine();
    ServerMachine silent = new ServerMachine("127.0.0.2");
    try (ServerSocket socket = new ServerSocket(0)) {
      silent.setAdminURL("http://127.0.0.2:" + socket.getLocalPort() + "/arcgis/admin");
    }
    machines.getConfigStore().putServerMachine(silent);

    SoapConfigManager.clearSoapCache();
    assertTrue(machines.getServerMachine("127.0.0.2").shouldSynchronize());
    machines.setSynchronizeFlag(false, "127.0.0.2");
    RestConfigManager.reinitializeRest();
    assertTrue(machines.getServerMachine("127.0.0.2").shouldSynchronize());
    SoapConfigManager.clearSoapCacheLocal();
    RestConfigManager.clearLocalRestCache("Tools", "Echo", "GPServer", null);
    assertFalse(machines.getServerMachine(m).shouldSynchronize());
  }
}
