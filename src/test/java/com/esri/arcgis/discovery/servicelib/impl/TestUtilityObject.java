/*
 * The object is exported over RMI on a loopback socket, so it can serve both in-process and
 * child-JVM contexts. init stores the properties that handleRequest reads, keyed by the request's
 * operation. shutdown sets a flag that in-process tests read, then unexports the object.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.servicelib.UtilityObject;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;
import java.util.UUID;

/**
 * A utility object for the tests: it answers a request with the property its operation names.
 */
public class TestUtilityObject extends UnicastRemoteObject implements UtilityObject {

  private static final long serialVersionUID = 1L;

  /**
   * A random UUID per instance, so each object gets a distinct ID.
   */
  private final String id = UUID.randomUUID().toString();
  private Map<String, String> properties;
  /**
   * Package-private so that LocalServerContextTest can read it after terminate; it is only visible
   * within the same JVM.
   */
  boolean shutDown;

  public TestUtilityObject() throws RemoteException {
    // Port 0 takes any free port; the server socket factory binds to the loopback address with a
    // backlog of 50, and the null client factory uses the default sockets.
    super(0, null, port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
  }

  @Override
  public void init(Map<String, String> props) {
    properties = props;
  }

  @Override
  public Response handleRequest(Request req) {
    Response response = new Response();
    // An operation with no matching property gives a null result.
    response.setResult(properties.get(req.getOperation()));
    return response;
  }

  @Override
  public String getID() {
    return id;
  }

  @Override
  public void shutdown() throws RemoteException {
    shutDown = true;
    // force=true unexports the object even if calls on it are still in progress.
    unexportObject(this, true);
  }
}
