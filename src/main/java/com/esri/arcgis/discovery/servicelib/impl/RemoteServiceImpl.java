package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.servicelib.AGSActivationException;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.AGSUsageTimeoutException;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;
import com.esri.arcgis.discovery.servicelib.Service;
import com.esri.arcgis.discovery.servicelib.ServiceCallback;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.util.Args;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Class wrapping a <code>Service</code> object in the context of an
 * RMI environment. In addition to implementing all the methods in the <code>Service</code>
 * interface, this class also implements <code>java.io.Serializable</code>.
 */
public class RemoteServiceImpl extends UnicastRemoteObject implements Service {
  /**
   * Fixed so serialized forms stay compatible while the class shape is unchanged.
   */
  private static final long serialVersionUID = 1L;
  /**
   * Each remote wrapper owns exactly one ServiceImpl; init starts its service object thread and
   * shutdown stops it.
   */
  private ServiceImpl service = new ServiceImpl();
  /**
   * Stays SERVER unless setProductCode is called; it must be set before init, because init passes
   * it on to the service.
   */
  private EsriProductCode productCode = EsriProductCode.SERVER;
  /**
   * Null until setParentContext is called; shutdown then skips removal from a context.
   */
  private ServerContext parentContext = null;

  /**
   * Creates a <code>RemoteServiceImpl</code> object.
   * @throws RemoteException if an error occurs generating the object stub or creating the RMI server socket
   */
  public RemoteServiceImpl() throws RemoteException {
  }

  /**
   * A reference to the parent <code>ServerContext</code> object.
   */
  @Override
  public void setParentContext(ServerContext parentContext) throws RemoteException, AGSException {
    // A null value is accepted, so shutdown will skip removal from a context.
    this.parentContext = parentContext;
  }

  /**
   * Sets the product that is being run.
   * @param code the EsriProduct enumeration
   * @throws AGSException if code is null
   */
  @Override
  public void setProductCode(EsriProductCode code) throws RemoteException, AGSException {
    // A null code is rejected here, and the previous product code is kept.
    Args.checkForNull(new Object[]{code});
    this.productCode = code;
  }

  /**
   * Initializes the service with a newly generated identifier.
   * @param p holds a service's configuration properties
   * @param dropInDirs a list of drop in directories (ServerDirectory objects)
   * @param envVars environment variable name/value pairs
   * @param callback the object implementing the ServiceCallback interface
   */
  @Override
  public void init(ServiceConfigProperties p, List<ServerDirectory> dropInDirs, Map<String, String> envVars, ServiceCallback callback) throws AGSException, RemoteException {
    try {
      // Each init call makes a new random ID, so getID changes if init is called twice.
      // ServiceImpl.init takes the environment before the directories, the reverse of this
      // method's parameter order.
      service.init(UUID.randomUUID().toString(), p, envVars, dropInDirs, this.productCode, callback);
    } catch (Exception ex) {
      // Every failure, including a startup timeout, reaches the caller as an AGSException; the
      // original type is only available as the cause.
      throw new AGSException(ex);
    }
  }

  /**
   * Cleans up the service, removes it from its parent context and requests a garbage collection.
   */
  @Override
  public void shutdown() throws AGSException, RemoteException {
    try {
      // This blocks until the service object thread has ended. The service ID is not cleared, so
      // getID below still returns it.
      service.cleanup();
      if (this.parentContext != null) parentContext.removeObject(this.getID());
      // This only requests a collection; the JVM may ignore it.
      System.gc();
    } catch (Exception ex) {
      throw new AGSException(ex);
    }
  }

  /**
   * Processes a <code>Request</code> object submitted by an owner (a client application
   * connected to ArcGIS Server).
   * @param req the request to process
   * @return a Response object
   * @throws AGSUsageTimeoutException when the service reports a usage timeout
   * @throws AGSActivationException when the service reports an activation failure
   */
  @Override
  public Response handleRequest(Request req) throws AGSUsageTimeoutException, AGSException, AGSActivationException {
    try {
      return service.handleRequest(req);
    } catch (AGSUsageTimeoutException ex) {
      // Rethrown unwrapped so callers can tell a usage timeout apart. After a timeout, the next
      // request restarts the service object.
      throw ex;
    } catch (AGSActivationException ex) {
      // Rethrown unwrapped, like the timeout; every other failure is wrapped below.
      throw ex;
    } catch (Exception ex) {
      throw new AGSException(ex);
    }
  }

  /**
   * Returns the service reference object (identifier)
   */
  @Override
  public String getID() throws AGSException, RemoteException {
    // Null before init.
    return service.getServiceIdentifier();
  }

  /**
   * Returns the errors recorded while the service started up.
   */
  @Override
  public String getStartupErrors() throws RemoteException, AGSException {
    // Null unless some extension failed to start.
    return service.getStartupErrors();
  }
}
