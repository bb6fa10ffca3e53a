/*
 * Tests in-process (LOW_ISOLATION) server contexts. A context creates a service from the fixture's
 * configuration file and routes requests to the server object or one of its extensions. It also
 * runs a config factory and utility objects, times out and restarts slow requests, and reserves
 * capacity. The two static helpers are also used by other test classes, and each test builds its
 * own context.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.servicelib.AGSCapacityException;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.AGSUsageTimeoutException;
import com.esri.arcgis.discovery.servicelib.ConfigFactory;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.Service;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.servicelib.ServiceFixture;
import com.esri.arcgis.discovery.servicelib.UtilityObject;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.interop.AutomationException;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LocalServerContextTest {

  /**
   * A null extension sends the request to the server object itself rather than to one of its
   * extensions.
   */
  static Request request(RequestTarget target, String extension, String operation) {
    Request request = new Request(target);
    request.setExtension(extension);
    request.setOperation(operation);
    return request;
  }

  /**
   * Scans every live thread for an exact name match; service threads carry the service ID as their
   * name, so this shows whether a service is still running.
   */
  static boolean threadAlive(String name) {
    return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(name));
  }

  @Test
  void runsServicesFactoriesAndUtilityObjects() throws Exception {
    ServerContext context = ServerContextFactory.createContext(ServerContextType.LOW_ISOLATION, 1, EsriProductCode.SERVER, "low", null);
    assertEquals("low", context.getContextID());
    File data = ServiceFixture.dataFile();
    // The alias table maps FeatureServer to a class ID, so its extension starts here; without an
    // alias, as in ServiceMessagesTest, it fails to start.
    ServiceConfigProperties p = ServiceFixture.mapService("Sub", data, Map.of("FeatureServer", "esriCarto.FeatureServer"));
    Service service = context.createService(p, ServiceFixture.dirs(), Map.of(), null);
    // Creating the service makes a jobregistry subdirectory inside the JOBREGISTRY server
    // directory.
    assertTrue(ServiceFixture.HOME.resolve("jobs/jobregistry").toFile().isDirectory());

    assertEquals("map of the world", service.handleRequest(request(RequestTarget.SERVER_OBJECT, null, "Map")).getResult());
    Request extension = request(RequestTarget.SERVER_OBJECT_EXTENSION, "FeatureServer", "Query");
    // An extension request is resolved against that extension's own properties, giving "editable
    // features" instead of the server object's "all features", and the request is stamped with the
    // extension's capabilities.
    assertEquals("editable features", service.handleRequest(extension).getResult());
    assertEquals("Query", extension.getCapabilities());
    // The server object's capabilities are only "Map", so a Query sent to it is refused; the
    // AutomationException sits two causes deep.
    AGSException refused = assertThrows(AGSException.class, () -> service.handleRequest(request(RequestTarget.SERVER_OBJECT, null, "Query")));
    assertInstanceOf(AutomationException.class, refused.getCause().getCause());

    // The factory's class ID comes from the MapServer type info, and the map passes type
    // properties to the factory.
    ConfigFactory factory = context.createConfigFactory("Sub", "World", "MapServer",
        TypeManager.getTypeManager().getServiceTypeInfo("MapServer").getConfigFactoryCLSID(), ServiceFixture.dirs(), Map.of("MaxRecordCount", "1000"));
    // beforeStart, onStart and test all succeed while the data file exists.
    factory.beforeStart(p);
    factory.onStart(p);
    factory.test();
    data.delete();
    // After the data file is deleted, beforeStart fails, with the AutomationException as the
    // direct cause.
    AGSException failed = assertThrows(AGSException.class, () -> factory.beforeStart(p));
    assertInstanceOf(AutomationException.class, failed.getCause());

    // The utility object is built by class name and initialised with the given properties.
    UtilityObject utility = context.createUtilityObject(TestUtilityObject.class.getName(), Map.of("user", "alice"));
    assertEquals("alice", utility.handleRequest(request(RequestTarget.UTILITY_OBJECT, null, "user")).getResult());

    // terminate stops the service thread and shuts down the context's utility objects.
    context.terminate();
    assertFalse(threadAlive(service.getID()));
    assertTrue(((TestUtilityObject)utility).shutDown);
  }

  @Test
  void aRequestPastTheUsageTimeTimesOutAndTheNextOneRestarts() throws Exception {
    ServerContext context = ServerContextFactory.createContext(ServerContextType.LOW_ISOLATION, 1, EsriProductCode.SERVER, null, null);
    File data = ServiceFixture.dataFile();
    // the server object's data is gone: a keep-alive calls the container back, which takes longer than the usage time
    Service service = context.createService(ServiceFixture.mapService(null, data, Map.of()), ServiceFixture.dirs(), Map.of(),
        (id, reason) -> {
          try {
            Thread.sleep(5000);
          } catch (InterruptedException e) {
            // the timed-out service object is stopped
          }
        });
    // With the data file gone, the keep-alive calls the callback above, and that call blocks past
    // the usage time.
    data.delete();
    assertThrows(AGSUsageTimeoutException.class, () -> service.handleRequest(new KeepAliveRequest(RequestTarget.SERVER_OBJECT)));
    // The next request is answered by a restarted server object rather than failing.
    assertEquals("map of the world", service.handleRequest(request(RequestTarget.SERVER_OBJECT, null, "Map")).getResult());
    context.terminate();
  }

  @Test
  void reservesCapacityUntilDisabled() throws Exception {
    // The context has capacity 2, so two reservations succeed and the third fails; release frees
    // one slot.
    ServerContext context = ServerContextFactory.createContext(ServerContextType.LOW_ISOLATION, 2, EsriProductCode.SERVER, "c", null);
    assertTrue(context.reserveCapacity());
    assertTrue(context.reserveCapacity());
    assertFalse(context.reserveCapacity());
    context.release();
    assertTrue(context.reserveCapacity());
    // Disabling the context refuses reservations even with a free slot, and createUtilityObject,
    // init and setContextID throw AGSCapacityException.
    context.enable(false);
    assertFalse(context.reserveCapacity());
    assertThrows(AGSCapacityException.class, () -> context.createUtilityObject(TestUtilityObject.class.getName(), Map.of()));
    assertThrows(AGSCapacityException.class, () -> context.init(1));
    assertThrows(AGSCapacityException.class, () -> context.setContextID("d"));
  }

  @Test
  void refusesAClassThatIsNoUtilityObject() throws Exception {
    ServerContext context = ServerContextFactory.createContext(ServerContextType.LOW_ISOLATION, 1, EsriProductCode.SERVER, null, null);
    // A class that does not implement UtilityObject is refused with AGSCapacityException, and the
    // message names the interface.
    AGSException e = assertThrows(AGSCapacityException.class, () -> context.createUtilityObject(String.class.getName(), Map.of()));
    assertTrue(e.getMessage().contains("UtilityObject"), e.getMessage());
  }
}
