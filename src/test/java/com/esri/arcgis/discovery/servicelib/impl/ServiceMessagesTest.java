/*
 * Covers how a low-isolation service answers keep-alive requests, reports extensions that fail to
 * start, and refuses creation when the server object class ID or the job registry directory is
 * missing.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.ServerDirectoryType;
import com.esri.arcgis.discovery.servicelib.Service;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.servicelib.ServiceFixture;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ServiceMessagesTest {

  @Test
  void keepAliveRestartAndShutdown() throws Exception {
    ServerContext context = ServerContextFactory.createContext(ServerContextType.LOW_ISOLATION, 1, EsriProductCode.SERVER, null, null);
    File data = ServiceFixture.dataFile();
    // The restart callback records each call as "id: reason" so that its arguments can be compared
    // with the response.
    List<String> restarts = new ArrayList<String>();
    Service service = context.createService(ServiceFixture.mapService(null, data, Map.of()), ServiceFixture.dirs(), Map.of(),
        (id, reason) -> restarts.add(id + ": " + reason));
    // While the data file exists, a keep-alive gets an EmptyResponse and the callback is not
    // called.
    assertInstanceOf(EmptyResponse.class, service.handleRequest(new KeepAliveRequest(RequestTarget.SERVER_OBJECT)));
    data.delete();
    // After the data file is deleted, the keep-alive returns RestartNowResponse with a reason
    // naming the file. The callback is called exactly once, with the service ID and the same
    // reason.
    Response restart = service.handleRequest(new KeepAliveRequest(RequestTarget.SERVER_OBJECT));
    assertTrue(((RestartNowResponse)restart).getReason().contains(data.toString()));
    assertEquals(List.of(service.getID() + ": " + ((RestartNowResponse)restart).getReason()), restarts);
    service.shutdown();
    // shutdown ends the thread named after the service ID.
    assertFalse(LocalServerContextTest.threadAlive(service.getID()));
  }

  @Test
  void reportsExtensionsThatCannotStart() throws Exception {
    ServerContext context = ServerContextFactory.createContext(ServerContextType.LOW_ISOLATION, 1, EsriProductCode.SERVER, null, null);
    // Without an alias table, FeatureServer cannot start. The service is still created, its
    // startup errors name the extension, and requests to it are refused with
    // EXTENSION_NOT_ENABLED.
    Service service = context.createService(ServiceFixture.mapService(null, ServiceFixture.dataFile(), Map.of()), ServiceFixture.dirs(), Map.of(), null);
    assertTrue(service.getStartupErrors().contains("FeatureServer"), service.getStartupErrors());
    AGSException e = assertThrows(AGSException.class,
        () -> service.handleRequest(LocalServerContextTest.request(RequestTarget.SERVER_OBJECT_EXTENSION, "FeatureServer", "Query")));
    assertEquals(ServiceLibLogCode.EXTENSION_NOT_ENABLED.params("FeatureServer").message(), e.getMessage());
    context.terminate();
  }

  @Test
  void aServerObjectThatCannotBeCreatedFailsTheStart() throws Exception {
    ServerContext context = ServerContextFactory.createContext(ServerContextType.LOW_ISOLATION, 1, EsriProductCode.SERVER, null, null);
    // An empty server object class ID cannot be resolved to a class.
    ServiceConfigProperties p = new ServiceConfigProperties(null, "World", "MapServer", "");
    p.setMaxStartupTime(10);
    AGSException unregistered = assertThrows(AGSException.class, () -> context.createService(p, ServiceFixture.dirs(), Map.of(), null));
    // The CLASS_NOT_REGISTERED message sits two causes below the thrown AGSException.
    assertEquals(ServiceLibLogCode.CLASS_NOT_REGISTERED.params("").message(), unregistered.getCause().getCause().getMessage());
    // With an empty directory list, SERVER_DIR_NOT_FOUND for JOBREGISTRY is only one cause deep.
    AGSException noDirs = assertThrows(AGSException.class, () -> context.createService(p, List.of(), Map.of(), null));
    assertEquals(ServiceLibLogCode.SERVER_DIR_NOT_FOUND.params(ServerDirectoryType.JOBREGISTRY).message(), noDirs.getCause().getMessage());
  }
}
