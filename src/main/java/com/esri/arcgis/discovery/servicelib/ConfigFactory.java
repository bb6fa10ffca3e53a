package com.esri.arcgis.discovery.servicelib;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * The configuration factory of a service type: hooks run when one of its services is added, renamed,
 * removed, started or stopped.
 */
public interface ConfigFactory extends Remote {

  /** @param code the product that runs the factory */
  void setProductCode(EsriProductCode code) throws AGSException, RemoteException;

  /**
   * Creates the factory.
   * @param folder the service's folder
   * @param service the service's name
   * @param type the service's type
   * @param cfCLSID the factory's class ID
   * @param dirs the server directories
   * @param properties the factory's properties
   */
  void init(String folder, String service, String type, String cfCLSID, List<ServerDirectory> dirs,
      Map<String, String> properties) throws AGSException, RemoteException;

  /**
   * @param properties the properties given for a new service
   * @return the service's configuration properties
   */
  Map<String, String> onAdd(Map<String, String> properties) throws AGSException, RemoteException;

  /** @param properties the configuration of a service being removed */
  void onRemove(ServiceConfigProperties properties) throws AGSException, RemoteException;

  /** @param properties the configuration of a service about to start */
  void beforeStart(ServiceConfigProperties properties) throws AGSException, RemoteException;

  /** @param properties the configuration of a service that started */
  void onStart(ServiceConfigProperties properties) throws AGSException, RemoteException;

  /**
   * @param properties the properties of a service whose folder is renamed
   * @return its new configuration properties
   */
  Map<String, String> onRename(Map<String, String> properties) throws AGSException, RemoteException;

  /** @param properties the configuration of a service about to stop */
  void beforeStop(ServiceConfigProperties properties) throws AGSException, RemoteException;

  /** @param properties the configuration of a service that stopped */
  void onStop(ServiceConfigProperties properties) throws AGSException, RemoteException;

  /** Releases the factory. */
  void shutdown() throws AGSException, RemoteException;

  /** Checks the factory's own configuration. */
  void test() throws AGSException, RemoteException;
}
