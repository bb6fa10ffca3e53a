package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * A running service instance: it hands requests to its server object.
 */
public interface Service extends Remote {

  /** @param context the context that holds the service */
  void setParentContext(ServerContext context) throws AGSException, RemoteException;

  /** @param code the product that runs the service */
  void setProductCode(EsriProductCode code) throws AGSException, RemoteException;

  /**
   * Starts the service's server object.
   * @param properties the service's configuration
   * @param dirs the server directories
   * @param env the service's environment
   * @param callback the container's callback, or null
   */
  void init(ServiceConfigProperties properties, List<ServerDirectory> dirs, Map<String, String> env,
      ServiceCallback callback) throws AGSException, RemoteException;

  /** Stops the service's server object. */
  void shutdown() throws AGSException, RemoteException;

  /**
   * @param request the request
   * @return the server object's response
   * @throws AGSUsageTimeoutException if the request took longer than the service's usage time
   */
  Response handleRequest(Request request)
      throws AGSUsageTimeoutException, AGSException, AGSActivationException, RemoteException;

  /** @return the service instance's ID */
  String getID() throws AGSException, RemoteException;

  /** @return the errors the server object reported at start-up, or null */
  String getStartupErrors() throws AGSException, RemoteException;
}
