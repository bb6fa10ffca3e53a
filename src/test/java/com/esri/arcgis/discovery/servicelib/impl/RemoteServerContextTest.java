/*
 * HIGH_ISOLATION contexts run their objects in a separate child JVM. The first test runs a service
 * and a utility object there and waits for the process to exit after terminate. The second makes
 * the container fail at start-up and checks that context creation fails with the process-exited
 * message.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.Service;
import com.esri.arcgis.discovery.servicelib.ServiceFixture;
import com.esri.arcgis.discovery.servicelib.UtilityObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class RemoteServerContextTest {

  @Test
  void runsObjectsInAJvmOfItsOwnUntilTerminated() throws Exception {
    // Takes a snapshot of the existing child processes, so the container can be found as the one
    // new child.
    List<ProcessHandle> before = ProcessHandle.current().children().collect(Collectors.toList());
    ServerContext context = ServerContextFactory.createContext(ServerContextType.HIGH_ISOLATION, 2, EsriProductCode.SERVER, "high", null);
    // findFirst().get() throws if createContext returned before any new child process appeared.
    ProcessHandle container = ProcessHandle.current().children().filter(p -> !before.contains(p)).findFirst().get();
    try {
      assertEquals("high", context.getContextID());
      Service service = context.createService(ServiceFixture.mapService("Sub", ServiceFixture.dataFile(), Map.of()),
          ServiceFixture.dirs(), Map.of(), null);
      assertEquals("map of the world",
          service.handleRequest(LocalServerContextTest.request(RequestTarget.SERVER_OBJECT, null, "Map")).getResult());
      UtilityObject utility = context.createUtilityObject(TestUtilityObject.class.getName(), Map.of("user", "alice"));
      assertEquals("alice", utility.handleRequest(LocalServerContextTest.request(RequestTarget.UTILITY_OBJECT, null, "user")).getResult());
      context.terminate();
      // Waits up to 15 s for the container to exit after terminate; the finally block kills it so
      // that a failed assertion does not leave a JVM running.
      container.onExit().get(15, TimeUnit.SECONDS);
    } finally {
      container.destroy();
    }
  }

  @Test
  void aContainerThatCannotStartFailsTheContext() {
    AGSException e = assertThrows(AGSException.class, () -> ServerContextFactory.createContext(ServerContextType.HIGH_ISOLATION, 1,
        EsriProductCode.SERVER, null, Map.of("java.security.manager", "no.such.Manager")));
    assertEquals(ServiceLibLogCode.SOC_PROCESS_EXITED.params(1).message(), e.getMessage());
  }
}
