package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.servicelib.impl.LocalServerContext;
import com.esri.arcgis.discovery.servicelib.impl.ServiceLibLogCode;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Makes server contexts: a low-isolation context lives in this JVM; a high-isolation context is a
 * RemoteServerContext in a JVM of its own, started with this JVM's class path and module options, which
 * hands its stub back through a registry on loopback that lives while the JVM starts.
 */
public class ServerContextFactory {

  /**
   * Main class run in the child JVM; the command line gives it the registry port and a bind name
   * as its two arguments.
   */
  private static final String CONTAINER_CLASS = "rmid.ContextContainer";
  /**
   * How long startContainer polls for the child's stub: 60000 ms at 100 ms steps, so about 600
   * lookups at most.
   */
  private static final long START_TIMEOUT_MILLIS = 60000L;

  private ServerContextFactory() {
  }

  /**
   * Creates and initialises a server context.
   * @param type where the context keeps its objects
   * @param capacity the number of slots that can be reserved
   * @param code the product that runs the context's objects
   * @param contextID the context's ID, or null
   * @param systemProperties system properties of a high-isolation context's JVM, or null
   * @return the context
   * @throws AGSException if the context cannot be started or initialised
   * @throws RemoteException on an RMI failure
   */
  public static ServerContext createContext(ServerContextType type, int capacity, EsriProductCode code, String contextID,
      Map<String, String> systemProperties) throws AGSException, RemoteException {
    // init runs first, before the product code and ID are set. A null contextID leaves the ID
    // unset, so it can still be set later.
    ServerContext context = type == ServerContextType.HIGH_ISOLATION ? startContainer(systemProperties) : new LocalServerContext();
    context.init(capacity);
    context.setProductCode(code);
    if (contextID != null) {
      context.setContextID(contextID);
    }
    return context;
  }

  private static ServerContext startContainer(Map<String, String> systemProperties) throws AGSException, RemoteException {
    // An array so the anonymous socket factory can hand back the port. Port 0 lets the system pick
    // a free one.
    final int[] registryPort = {0};
    Registry registry = LocateRegistry.createRegistry(0, null, new RMIServerSocketFactory() {
      @Override
      public ServerSocket createServerSocket(int port) throws IOException {
        // Listens on loopback only, with a backlog of 50. The real port is recorded because the
        // child is told it on its command line.
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        registryPort[0] = socket.getLocalPort();
        return socket;
      }
    });
    List<String> command = new ArrayList<String>();
    command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    command.add("-cp");
    command.add(System.getProperty("java.class.path"));
    // Only module patch and export options are copied, so the child resolves the same classes.
    // Other JVM flags such as heap settings are not passed on.
    for (String option : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
      if (option.startsWith("--patch-module") || option.startsWith("--add-exports")) {
        command.add(option);
      }
    }
    // The child's stub then carries the loopback address, the same one the registry listens on.
    command.add("-Djava.rmi.server.hostname=" + InetAddress.getLoopbackAddress().getHostAddress());
    command.add("-D" + PathFinder.HOME + "=" + PathFinder.getArcGISHomeDir());
    if (systemProperties != null) {
      for (Map.Entry<String, String> property : systemProperties.entrySet()) {
        command.add("-D" + property.getKey() + "=" + property.getValue());
      }
    }
    // A random name, so the lookup finds only the stub bound by this child.
    String name = UUID.randomUUID().toString();
    command.add(CONTAINER_CLASS);
    command.add(String.valueOf(registryPort[0]));
    command.add(name);
    Process process = null;
    boolean found = false;
    try {
      process = new ProcessBuilder(command).inheritIO().start();
      // The sleep runs only after a failed lookup, so a stub that is already bound is returned
      // without delay.
      for (long end = System.currentTimeMillis() + START_TIMEOUT_MILLIS; System.currentTimeMillis() < end; Thread.sleep(100L)) {
        try {
          ServerContext context = (ServerContext)registry.lookup(name);
          // The name is unbound right away; the registry itself is unexported in finally, so only
          // the stub outlives this call.
          registry.unbind(name);
          found = true;
          return context;
        } catch (NotBoundException e) {
          // A child that exited before binding ends the wait at once with its exit code, rather
          // than running out the timeout.
          if (!process.isAlive()) {
            throw new AGSException(ServiceLibLogCode.SOC_PROCESS_EXITED.params(process.exitValue()).message());
          }
        }
      }
      process.destroy();
      throw new AGSException(ServiceLibLogCode.SOC_PROCESS_START_TIMEOUT.params(START_TIMEOUT_MILLIS).message());
    } catch (AGSException | RemoteException e) {
      throw e;
    } catch (Exception e) {
      // Thread.sleep cleared the interrupt flag; it is set again before the exception is wrapped.
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      throw new AGSException(e);
    } finally {
      // Every path that returns no stub, failures included, destroys the child. The registry is
      // always force-unexported so its port closes.
      if (!found && process != null) {
        process.destroy();
      }
      UnicastRemoteObject.unexportObject(registry, true);
    }
  }
}
