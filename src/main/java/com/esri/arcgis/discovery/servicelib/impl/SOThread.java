package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.servicelib.AGSActivationException;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;
import com.esri.arcgis.discovery.servicelib.ServiceCallback;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.interop.NativeObject;
import com.esri.arcgis.system.IPropertySet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;

/**
 * The thread that hosts a service's native server object and its extensions. It creates them, reports the
 * start-up on the out queue, then answers each request of the in queue with one response on the out queue
 * until a {@link ShutdownRequest} arrives.
 */
public class SOThread extends Thread {

  private final ServiceConfigProperties properties;
  private final BlockingQueue<Request> in;
  private final BlockingQueue<Response> out;
  private final CountDownLatch started;
  /**
   * Keyed by extension name. Only extensions that started are held, and only this thread touches
   * the map.
   */
  private final Map<String, NativeObject> extensions = new HashMap<String, NativeObject>();
  private NativeObject serverObject;
  private Logger logger;
  private ServiceCallback callback;
  /**
   * Volatile because stopThread sets it from another thread while the loop reads it.
   */
  private volatile boolean stopped;

  /**
   * @param serviceID the service instance's ID, also the thread's name
   * @param productCode the product that runs the server object
   * @param properties the service's configuration
   * @param env the service's environment
   * @param dirs the server directories
   * @param jobRegistryPath the service's job registry directory
   * @param in the requests
   * @param out the responses
   * @param started counted down once the start-up is reported
   */
  public SOThread(String serviceID, EsriProductCode productCode, ServiceConfigProperties properties,
      Map<String, String> env, List<ServerDirectory> dirs, String jobRegistryPath, BlockingQueue<Request> in,
      BlockingQueue<Response> out, CountDownLatch started) {
    super(serviceID);
    // A daemon, so a hung native call cannot keep the JVM alive.
    setDaemon(true);
    this.properties = properties;
    this.in = in;
    this.out = out;
    this.started = started;
  }

  /** @param logger the service's logger */
  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  /** @param callback the container's callback, or null */
  public void setCallback(ServiceCallback callback) {
    this.callback = callback;
  }

  /** @return the container's callback, or null */
  public ServiceCallback getCallback() {
    return callback;
  }

  /** Makes the thread end, even while it waits for a request. */
  public void stopThread() {
    // The flag is set first so the loop cannot pick up another request. The unbounded queue always
    // accepts the ShutdownRequest, which wakes a blocked take; the interrupt covers any other
    // wait.
    stopped = true;
    in.offer(new ShutdownRequest());
    interrupt();
  }

  @Override
  public void run() {
    Response startup;
    try {
      // A startup failure becomes a Response carrying the exception, which ServiceImpl.init
      // rethrows. serverObject then stays null, so the loop below never runs and the thread ends.
      startup = startServerObject();
    } catch (Exception e) {
      startup = new Response();
      startup.setException(e);
    }
    // Must stay before countDown, so init finds the startup response as soon as its await returns.
    out.add(startup);
    started.countDown();
    try {
      while (serverObject != null && !stopped) {
        Request request = in.take();
        if (request instanceof ShutdownRequest) {
          break;
        }
        Response response = handle(request);
        // After a stop, a late response is dropped so it cannot be read as the answer to the next
        // request on the shared queue.
        if (!stopped) {
          out.add(response);
        }
      }
    } catch (InterruptedException e) {
      // stopped
    }
    // Releases the native objects once the thread is done.
    serverObject = null;
    extensions.clear();
  }

  /**
   * A failing server object fails the whole startup. Only AutomationException from an extension is
   * tolerated; any other exception also fails the startup.
   */
  private StartupResponse startServerObject() throws Exception {
    String clsid = properties.getServerObjectClsid();
    IPropertySet all = PropertySetConverter.toPropertySet(properties);
    NativeObject so = new NativeObject(clsid);
    so.construct((IPropertySet)all.getProperty(clsid));
    StringBuilder errors = new StringBuilder();
    for (String name : properties.getAllExtensionNames()) {
      try {
        String extClsid = properties.getExtAliasTable().get(name);
        NativeObject extension = new NativeObject(extClsid);
        extension.construct((IPropertySet)all.getProperty(extClsid));
        extensions.put(name, extension);
      } catch (AutomationException e) {
        // Messages are joined with "; ", e.g. "Extension A could not start: x; Extension B could
        // not start: y".
        errors.append(errors.length() == 0 ? "" : "; ").append(ServiceLibLogCode.EXTENSION_START_FAILED.params(name, e.getDescription()).message());
      }
    }
    // Set only after every extension was tried, so an earlier throw leaves it null.
    serverObject = so;
    StartupResponse response = new StartupResponse();
    if (errors.length() > 0) {
      response.setStartupErrors(errors.toString());
      // setLogger must have been called before start.
      logger.debug(errors.toString());
    }
    return response;
  }

  /**
   * Failures are returned in the response rather than thrown, so one bad request does not end the
   * thread.
   */
  private Response handle(Request request) {
    Response response = new Response();
    try {
      if (request instanceof KeepAliveRequest) {
        return keepAlive();
      }
      NativeObject target = serverObject;
      if (request.getRequestTarget() == RequestTarget.SERVER_OBJECT_EXTENSION) {
        target = extensions.get(request.getExtension());
        if (target == null) {
          // Also raised for extensions that failed at startup. ServiceImpl rethrows this type
          // unwrapped.
          throw new AGSActivationException(ServiceLibLogCode.EXTENSION_NOT_ENABLED.params(request.getExtension()).message());
        }
      }
      response.setResult(target.handleStringRequest(request.getCapabilities(), request.getOperation()));
    } catch (Exception e) {
      response.setException(e);
    }
    return response;
  }

  private Response keepAlive() throws Exception {
    try {
      // A failed ping does not throw. It asks the container to restart the service, named by the
      // thread name (the service ID), and answers with a RestartNowResponse.
      serverObject.ping();
      return new EmptyResponse();
    } catch (AutomationException e) {
      if (callback != null) {
        callback.restartNow(getName(), e.getDescription());
      }
      return new RestartNowResponse(e.getDescription());
    }
  }
}
