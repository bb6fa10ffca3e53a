/*
 * Stand-in for the RMI activation system's Activatable (removed from the JDK in Java 17), patched into
 * the java.rmi module. Only the members RemoteServerContext calls: the object is exported with
 * UnicastRemoteObject on the given port; there is no activation daemon to unregister from.
 */
package java.rmi.activation;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.UnicastRemoteObject;

public abstract class Activatable extends RemoteServer {

  private static final long serialVersionUID = 1L;

  private final ActivationID id;

  protected Activatable(ActivationID id, int port) throws RemoteException {
    this.id = id;
    UnicastRemoteObject.exportObject(this, port);
  }

  protected ActivationID getID() {
    return id;
  }

  public static void unregister(ActivationID id) {
  }

  public static boolean unexportObject(Remote obj, boolean force) throws NoSuchObjectException {
    return UnicastRemoteObject.unexportObject(obj, force);
  }
}
