package com.esri.arcgis.discovery.servicelib;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Implemented by the container of a service: the service's server object calls it back.
 */
public interface ServiceCallback extends Remote {

  /**
   * The server object of a service can no longer serve and asks to be restarted.
   * @param serviceID the ID of the service instance
   * @param reason why it must be restarted
   * @throws RemoteException on an RMI failure
   */
  void restartNow(String serviceID, String reason) throws RemoteException;
}
