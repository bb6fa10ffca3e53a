/*
 * Stand-in for the RMI activation daemon (rmid) and the activation group JVM it starts for a high-isolation
 * server context: the main class that ServerContextFactory runs in a JVM of its own. It creates the
 * RemoteServerContext and binds its stub, under the name it was given, in the loopback RMI registry at
 * the given port, where the factory picks it up. Every RMI socket of this JVM listens on loopback only.
 */
package rmid;

import com.esri.arcgis.discovery.servicelib.impl.RemoteServerContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.activation.ActivationID;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMISocketFactory;

public class ContextContainer {

  /**
   * @param args the registry's port and the name to bind the context under
   * @throws Exception if the context cannot be created or bound
   */
  public static void main(String[] args) throws Exception {
    final InetAddress loopback = InetAddress.getLoopbackAddress();
    RMISocketFactory.setSocketFactory(new RMISocketFactory() {
      @Override
      public Socket createSocket(String host, int port) throws IOException {
        return new Socket(host, port);
      }

      @Override
      public ServerSocket createServerSocket(int port) throws IOException {
        return new ServerSocket(port, 50, loopback);
      }
    });
    RemoteServerContext context = new RemoteServerContext(new ActivationID(), null);
    LocateRegistry.getRegistry(loopback.getHostAddress(), Integer.parseInt(args[0])).rebind(args[1], context);
  }
}
