package com.esri.arcgis.discovery.servicelib;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * A container of services, configuration factories and utility objects, with a capacity of reserved slots.
 * Made by {@link ServerContextFactory}.
 */
public interface ServerContext extends Remote {

  /** @param code the product that runs the context's objects */
  void setProductCode(EsriProductCode code) throws AGSException, RemoteException;

  /**
   * Initialises the context once.
   * @param capacity the number of slots that can be reserved (1 when not positive)
   */
  void init(int capacity) throws AGSException, RemoteException;

  /** @param enable whether new objects may be created */
  void enable(boolean enable) throws AGSException, RemoteException;

  /** @return whether new objects may be created */
  boolean isEnabled() throws AGSException, RemoteException;

  /** @return the context's ID, empty when never set */
  String getContextID() throws AGSException, RemoteException;

  /** @param id the context's ID; it can be set once */
  void setContextID(String id) throws AGSException, RemoteException;

  /**
   * Creates and starts a service instance.
   * @param properties the service's configuration
   * @param dirs the server directories; one of type JOBREGISTRY is required
   * @param env the service's environment
   * @param callback the container's callback, or null
   * @return the service
   */
  Service createService(ServiceConfigProperties properties, List<ServerDirectory> dirs, Map<String, String> env,
      ServiceCallback callback) throws AGSCapacityException, AGSException, RemoteException;

  /**
   * Creates the configuration factory of a service type for one service.
   * @param folder the service's folder
   * @param service the service's name
   * @param type the service's type
   * @param cfCLSID the configuration factory's class ID
   * @param dirs the server directories
   * @param properties the factory's properties
   * @return the configuration factory
   */
  ConfigFactory createConfigFactory(String folder, String service, String type, String cfCLSID,
      List<ServerDirectory> dirs, Map<String, String> properties) throws AGSCapacityException, AGSException, RemoteException;

  /**
   * Creates a utility object of a class that implements {@link UtilityObject}.
   * @param className the class's name
   * @param properties handed to its init method
   * @return the utility object
   */
  UtilityObject createUtilityObject(String className, Map<String, String> properties)
      throws AGSCapacityException, AGSException, RemoteException;

  /** @return true if a slot was reserved; false when disabled or full */
  boolean reserveCapacity() throws AGSException, RemoteException;

  /** Releases a slot; the last release shuts every object down. */
  void release() throws AGSException, RemoteException;

  /** Shuts every object down and ends the context. */
  void terminate() throws AGSException, RemoteException;

  /** @param id the ID of an object that no longer belongs to the context */
  void removeObject(String id) throws RemoteException;
}
