/*
 * Tests the server upgrade observer's afterStart work after upgrade() has been called. That work
 * syncs with the site, clears this machine's synchronize flag and deploys services listed in the
 * autodeploy folder. Setup makes a one-machine cluster named default and sets the flag, and each
 * later test sets it again. A LOCK_WAIT_TIMEOUT of 0 makes a busy cluster lock fail at once, so
 * the third test's timing comes from the observer's own retry pause.
 */
package com.esri.arcgis.discovery.admin.plugins;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerUpgradeObserverTest {

  @TempDir
  static Path home;
  static String machine;
  static ServerMachineManager machines;

  @BeforeAll
  static void openSite() throws Exception {
    System.setProperty("LOCK_WAIT_TIMEOUT", "0"); // a busy lock fails at once
    machines = TestSite.open(home).getServerMachineManager();
    machine = TestSite.registerThisMachine();
    TestSite.createCluster("default", machine);
    machines.setSynchronizeFlag(true, machine);
  }

  @AfterAll
  static void closeSite() throws Exception {
    TestSite.close();
  }

  @Test
  @Order(1)
  void afterAnUpgradeSynchronizesWithTheSiteAndDeploysTheAutodeployFolder() throws Exception {
    Path services = Paths.get(PathFinder.getAutoDeployDir(true), "services.xml");
    // The services.xml in the autodeploy folder lists one MapServer that the upgrade pass should
    // create in the root folder.
    Files.write(services, "<Services><Service><Name>Sample</Name><Type>MapServer</Type></Service></Services>".getBytes());
    ServerUpgradeObserver observer = NodeAgent.load(new ServerUpgradeObserver());
    // Without a preceding upgrade(), afterStart leaves the flag set.
    observer.afterStart();
    assertTrue(machines.getServerMachine(machine).shouldSynchronize());
    observer.upgrade();
    observer.afterStart();
    assertFalse(machines.getServerMachine(machine).shouldSynchronize());
    assertNotNull(SiteManager.getInstance().getServiceManager().getService("", "Sample", "MapServer"));
  }

  @Test
  @Order(2)
  void waitsForTheSitesMachinesToBeStarted() throws Exception {
    // A stopped machine makes the upgrade pass wait, so afterStart runs on its own thread and the
    // test can start the machine later.
    machines.stopServerMachine(machine, false);
    machines.setSynchronizeFlag(true, machine);
    final ServerUpgradeObserver observer = NodeAgent.load(new ServerUpgradeObserver());
    observer.upgrade();
    Thread agent = new Thread() {
      @Override
      public void run() {
        try {
          observer.afterStart();
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      }
    };
    agent.start();
    // After 2 seconds the observer is still waiting; join returns either way, and the flag is
    // still set.
    agent.join(2000);
    assertTrue(machines.getServerMachine(machine).shouldSynchronize());
    machines.startServerMachine(machine, false);
    // Starting the machine ends the wait, so this join returns only after the flag has been
    // cleared.
    agent.join();
    assertFalse(machines.getServerMachine(machine).shouldSynchronize());
  }

  @Test
  @Order(3)
  void triesAgainAfterAPauseWhileTheClusterIsBeingConfigured() throws Exception {
    machines.setSynchronizeFlag(true, machine);
    final CountDownLatch locked = new CountDownLatch(1);
    Thread configuring = new Thread() {
      @Override
      public void run() {
        try {
          // Holds the default cluster's lock for about 2 seconds on another thread; the latch
          // keeps the test from going on until the lock is taken.
          SiteManager.getInstance().getConfigStore().acquireClusterLock("default", 0);
          locked.countDown();
          Thread.sleep(2000);
          SiteManager.getInstance().getConfigStore().releaseClusterLock("default");
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      }
    };
    configuring.start();
    locked.await();
    long start = System.currentTimeMillis();
    ServerUpgradeObserver observer = NodeAgent.load(new ServerUpgradeObserver());
    observer.upgrade();
    observer.afterStart();
    // The lock is held only about 2 seconds, yet at least 10 pass: the observer meets the busy
    // lock, pauses and tries again, and the pause outlasts the lock.
    assertTrue(System.currentTimeMillis() - start >= 10000);
    assertFalse(machines.getServerMachine(machine).shouldSynchronize());
  }
}
