package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.AGSCapacityException;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.ConfigFactory;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;
import com.esri.arcgis.discovery.servicelib.Service;
import com.esri.arcgis.discovery.servicelib.ServiceCallback;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.servicelib.UtilityObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ProcessUtil;

import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.rmi.activation.Activatable;
import java.rmi.activation.ActivationID;
import java.rmi.server.Unreferenced;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class wrapping a <code>ServerContext</code> object in the context of an
 * RMI environment. In addition to implementing all the methods in the <code>ServerContext</code>
 * interface, this class also implements <code>java.io.Serializable</code> and <code>java.rmi.server.Unreferenced</code>.
 */
public class RemoteServerContext extends Activatable implements ServerContext, Unreferenced {
  private static final long serialVersionUID = 1L;
  private static final long SHUTDOWN_DELAY_SECONDS = 5L;
  private volatile Boolean initialized = false;
  /**
   * Stays 1 unless init receives a positive value.
   */
  private volatile Integer capacity = 1;
  private volatile Integer unusedCount = 0;
  private volatile String contextId = "";
  private Map<String, Object> objects = new ConcurrentHashMap<>();
  /**
   * Count of granted reservations. reserveCapacity keeps it at or below capacity, and release
   * never leaves it below 0.
   */
  private AtomicInteger reserved = new AtomicInteger(0);
  private EsriProductCode productCode = EsriProductCode.SERVER;
 
  private static final String NAME_A = decodeMessage("' n\021y\020\026f\014{\0207@\021c\001 {\012");
  private static final String NAME_B = decodeMessage("& q\010h\007\006l\020y\020=w");
  private static final String NAME_C = decodeMessage("& q\010d\026 ");
  /**
   * 30000 ms, or 30 seconds. createService pauses this long when the property read through
   * MESSAGES[8] is set and no override is given.
   */
  private static final int DEFAULT_SLEEP_MS = 30000;
  private static final Logger LOGGER = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
  private volatile boolean enabled = true;
  /**
   * 18 entries, indexed directly in createService and release.
   */
  private static final String MESSAGES[];

  static {
    final String s_4[] = new String[18];
    String s_3[] = s_4;
    int i_1 = 0x0;
    // Each pass stores the decoded s_0 at index i_1, then the switch loads the next literal. After
    // slot 17 is stored the loop exits, so all 18 slots fill in order.
    String s_0 = "U\001f\034x\022es\021\177\001\177#";
    
    decoding:
    while (true) {
      char c_1[] = s_0.toCharArray();
      for (int i_3 = 0x0; c_1.length > i_3; ++i_3) {
        int i_2 = 0x0;
        // The key repeats every 5 characters. It is the same cycle used by decodeMessage.
        switch (i_3%5) {
          case 0x0:
            i_2 = 0x75;
            break;
          case 0x1:
            i_2 = 0x45;
            break;
          case 0x2:
            i_2 = 0x3;
            break;
          case 0x3:
            i_2 = 0x7e;
            break;
          default:
            i_2 = 0xd;
            break;
        }
        c_1[i_3] = (char) (c_1[i_3]^i_2);
      }
      
      String s_5 = (new String(c_1)).intern();
      s_3[i_1]=s_5;
      
      switch (i_1) {
        case 0x0:
          s_3=s_4;
          i_1=0x1;
          s_0="U,p^\177\000+m\027c\022ej\020-\0057l\035h\0066#";
          continue;
        case 0x1:
          s_3=s_4;
          i_1=0x2;
          s_0="U\022b\027y\034+d^";
          continue;
        case 0x2:
          s_3=s_4;
          i_1=0x3;
          s_0=";*#\033u\001 m\015d\032+p^l\007 #\033c\024'o\033i[";
          continue;
        case 0x3:
          s_3=s_4;
          i_1=0x4;
          s_0="\006*`Pi\020'v\031";
          continue;
        case 0x4:
          s_3=s_4;
          i_1=0x5;
          s_0="& q\010d\026 #\027c\0061b\020n\020eg\033o\000\"#\027c\023*9^";
          continue;
        case 0x5:
          s_3=s_4;
          i_1=0x6;
          s_0="\006 q\010d\026 #";
          continue;
        case 0x6:
          s_3=s_4;
          i_1=0x7;
          s_0="U(p^k\0327#\037-\021 a\013j\022 q^y\032eb\012y\024&kP";
          continue;
        case 0x7:
          s_3=s_4;
          i_1=0x8;
          s_0="\006*`P\177\020(l\012h1 a\013j";
          continue;
        case 0x8:
          s_3=s_4;
          i_1=0x9;
          s_0="\006*`Pi\020'v\031]\0327w";
          continue;
        case 0x9:
          s_3=s_4;
          i_1=0xa;
          s_0="[";
          continue;
        case 0xa:
          s_3=s_4;
          i_1=0xb;
          s_0="0+b\034a\020!#\033u\001 m\015d\032+pD-";
          continue;
        case 0xb:
          s_3=s_4;
          i_1=0xc;
          s_0="\006*`P\177\020(l\012h1 a\013j&)f\033}";
          continue;
        case 0xc:
          s_3=s_4;
          i_1=0xd;
          s_0="\006*`P\177\020(l\012h1 a\013j&)f\033}";
          continue;
        case 0xd:
          s_3=s_4;
          i_1=0xe;
          s_0="[e";
          continue;
        case 0xe:
          s_3=s_4;
          i_1=0xf;
          s_0="[";
          continue;
        case 0xf:
          s_3=s_4;
          i_1=0x10;
          s_0="4)o^n\0245b\035d\001<#\014h\031 b\015h\021eb\020iU&l\020y\020=w^i\0346b\034a\020!8^~\0350w\012d\033\"#\032b\002+#\035b\0331b\027c\0207#\016\177\032&f\015~[";
          continue;
        case 0x10:
          s_3=s_4;
          i_1=0x11;
          s_0="' p\033\177\003 g^n\0245b\035d\001<#\014h\030$j\020d\033\"9^";
          continue;
        case 0x11:
          break decoding;
      }
    }
    MESSAGES=s_4;
  }

  /**
   * Reverses the XOR obfuscation applied to the message strings of this class.
   */
  private static String decodeMessage(String encoded)
  {
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int key;
        switch (i%5) {
          case 0x0:
            key = 0x75;
            break;
          case 0x1:
            key = 0x45;
            break;
          case 0x2:
            key = 0x3;
            break;
          case 0x3:
            key = 0x7e;
            break;
          default:
            key = 0xd;
            break;
        }
        chars[i] = (char) (chars[i]^key);
      }
      return new String(chars).intern();
  }

  /**
   * Reverses the XOR obfuscation applied to the shutdown thread's name.
   */
  private static String decodeThreadName(String encoded)
  {
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int key;
        switch (i%5) {
          case 0x0:
            key = 0x2;
            break;
          case 0x1:
            key = 0x6d;
            break;
          case 0x2:
            key = 0x50;
            break;
          case 0x3:
            key = 0x41;
            break;
          default:
            key = 0x1f;
            break;
        }
        chars[i] = (char) (chars[i]^key);
      }
      return new String(chars).intern();
  }
  
  /**
   * Constructs an instance of the <code>RemoteServerContext</code> class and writes the pid file.
   * @param id the ID to use
   * @param obj the marshalled object
   * @throws RemoteException if an error occurs generating the object stub or creating the RMI server socket
   */
  public RemoteServerContext(ActivationID id, MarshalledObject<Object> obj) throws RemoteException {
    // Port 0 lets the RMI runtime choose an anonymous port for export.
    super(id, 0);
    try {
      // A failed pid file write is ignored so activation still succeeds. release, terminate and
      // unreferenced delete the file.
      ProcessUtil.writePidFile(null, PathFinder.getPidsDir(false));
    } catch (Exception ex) {
    }
  }

  /**
   * Sets the product that is being run.
   * @param code the EsriProduct enumeration
   * @throws AGSException if code is null
   * @throws RemoteException if an RMI error occurs.
   */
  @Override
  public void setProductCode(EsriProductCode code) throws AGSException, RemoteException {
    Args.checkForNull(new Object[]{code});
    this.productCode = code;
  }
  
  /**
   * Initializes the object. If iSoCapacity is not greater than 0, set to 1.
   * @param iSoCapacity the number of ServerObject objects (e.g. Service and UtilityObject objects) 
   *                    that ServerContext can support
   * @throws AGSException if already initialized    
   */
  @Override
  public void init(int iSoCapacity) throws AGSException, RemoteException {
    synchronized (this.initialized) {
      // A second call always throws, even when the first call ignored a non-positive capacity.
      if (this.initialized) throw new AGSException(ServiceLibLogCode.SOC_IS_INITIALIZED.message());
      this.initialized = true;
      if (iSoCapacity > 0) capacity = iSoCapacity;
    }
  }

  /**
   * Enable (true) or disable (false) the use of ServerContext ability to create new server objects (e.g. Service and UtilityObject).
   * This method does not terminate server objects that were already created by the context.
   * @param bFlag when true, existing and new objects can continue to be used; when false
   *              no new server objects can be created
   */
  @Override
  public void enable(boolean bFlag) throws AGSException, RemoteException {
    enabled = bFlag;
  }

  /**
   * Returns true if the object's createService, createUtilityObject, and createConfigFactory methods
   * are enabled.
   * @return true if enabled otherwise false
   */
  @Override
  public boolean isEnabled() throws AGSException, RemoteException {
    return enabled;
  }
  
  /**
   * Gets the identifier for the ServerContext.
   * @return an empty string if the identifier for the object was never set by a call to <code>setContextID</code>
   */
  @Override
  public String getContextID() throws AGSException, RemoteException {
    return contextId;
  }

  /**
   * Sets an identifier for the object.
   * @param sName the name to use
   * @throws AGSException if the ID was previously set
   */
  @Override
  public void setContextID(String sName) throws AGSException, RemoteException {
    synchronized (contextId) {
      // The empty string means "not set", so setting "" leaves the ID settable again.
      if (!contextId.equals("")) {
        throw new AGSException(ServiceLibLogCode.SOC_NAME_ALREADY_SET.message());
      }
      this.contextId = sName;
    }

  }

  /**
   * Creates a service.
   * @param p the service's ServiceConfigProperties object
   * @param dropInDirs a list of ServerDirectory objects for the service
   * @param envVars holds the name and value of environment variables to make available to the service
   * @param callback  the object implementing the ServiceCallback interface
   */
  @Override
  public Service createService(ServiceConfigProperties p, List<ServerDirectory> dropInDirs, Map<String, String> envVars, ServiceCallback callback) throws AGSCapacityException, AGSException, RemoteException {
    if (!enabled) throw new AGSCapacityException(ServiceLibLogCode.CONTEXT_DISABLED.message());
    // With either debug property set, the service details are logged. With MESSAGES[8] set, the
    // calling thread also sleeps before the service is created.
    final boolean bRemoteDebug = (System.getProperty(MESSAGES[8]) != null);
    final boolean bDebug = (System.getProperty(MESSAGES[4]) != null);
    
    String debugInfo = "";
    if (bRemoteDebug || bDebug) {
      debugInfo = MESSAGES[5]+MESSAGES[6]+p.getServiceName()+"."+p.getServiceType()+MESSAGES[1]+ ProcessUtil.getProcessID()+MESSAGES[14];
      if (Arrays.asList(p.getAllExtensionNames()).size() == 0) {
        debugInfo += MESSAGES[3];
      } else {
        debugInfo += MESSAGES[11] + Arrays.asList(p.getAllExtensionNames()) + MESSAGES[15];
      }
      if (bDebug) {
        debugInfo += MESSAGES[0]+ System.getProperty(MESSAGES[9])+ MESSAGES[10];
      }
      int iSleep = DEFAULT_SLEEP_MS;
      if (bRemoteDebug) {
        // MESSAGES[12] and MESSAGES[13] hold the same property name. A non-numeric value throws
        // NumberFormatException out of createService.
        if (System.getProperty(MESSAGES[13]) != null) {
          iSleep = Integer.parseInt(System.getProperty(MESSAGES[12]));
        }
        debugInfo += MESSAGES[2]+ iSleep + MESSAGES[7];
      }
      LOGGER.log(Level.VERBOSE, ServiceLibLogCode.SO_INSTANCE_DEBUG_INFO.params(debugInfo), new String[] {});
      if (bRemoteDebug) {
        try {
          // An interrupted pause is logged and creation continues.
          Thread.sleep(iSleep); } catch( InterruptedException exc) { LOGGER.debug(exc.getMessage());
        }
      }
      LOGGER.log(Level.VERBOSE, ServiceLibLogCode.SO_INSTANCE_RESUMING.params(p.getServiceName(),p.getServiceType()), new String[] {});
    }
    RemoteServiceImpl obj = new RemoteServiceImpl();
    // The product code is set before init, and the parent context after it, so the service is
    // initialized with this context's code.
    obj.setProductCode(this.productCode);
    obj.init(p, dropInDirs, envVars, callback);
    obj.setParentContext(this);
    synchronized (this.objects) {
      // Keyed by the service ID, the same key removeObject receives. The lock also keeps insertion
      // from overlapping the iteration in shutdownServices.
      this.objects.put(obj.getID(), obj);
    }
    return obj;
  }

  /**
   * Creates a ConfigFactory object under the server context.
   * @param sFolder the folder name where the service resides 
   * @param sService the service name
   * @param sType the service type
   * @param sClsId the ConfigFactory object class ID
   * @param dropInDirs a list of ServerDirectory objects for the service
   * @param envVars holds the name and value of environment variables to make available to the service
   */
  @Override
  public ConfigFactory createConfigFactory(String sFolder, String sService, String sType, String sClsId, List<ServerDirectory> dropInDirs, Map<String, String> envVars) throws RemoteException, AGSCapacityException, AGSException {
    if (!enabled) throw new AGSCapacityException(ServiceLibLogCode.CONTEXT_DISABLED.message());
    RemoteConfigFactoryImpl cfObject = new RemoteConfigFactoryImpl();
    cfObject.init(sFolder, sService, sType, sClsId, dropInDirs, envVars);
    synchronized (this.objects) {
      // Keyed by the decimal string of the factory's hashCode. Removing it requires that same
      // string.
      this.objects.put(String.valueOf(cfObject.hashCode()), cfObject);
    }
    return cfObject;
  }

  /**
   * Creates a utility object instance of the specified class under the server context.
   * @param className the className of the UtilityObject class to be instantiated
   * @param env provides a map of environment variables
   */
  @Override
  public UtilityObject createUtilityObject(String className, Map<String, String> env) throws RemoteException, AGSCapacityException, AGSException {
    try {
      if (!enabled) throw new AGSCapacityException(ServiceLibLogCode.CONTEXT_DISABLED.message());
    } catch (Exception ex) {
      throw ex;
    }
    Object obj;
    UtilityObject utObj;
    try {
      // The class must be loadable and have an accessible no-argument constructor. Any reflection
      // failure is wrapped in AGSException.
      obj = java.lang.Class.forName(className).newInstance();
    } catch (Exception ex) {
      throw new AGSException(ex);
    }
    try {
      if (!(obj instanceof UtilityObject))
        throw new AGSException(ServiceLibLogCode.INTERFACE_NOT_IMPL.params(className).message());
    } catch (Exception ex) {
      throw ex;
    }
      utObj = (UtilityObject)obj;
      // The object is initialized before it is registered, so a failing init leaves nothing in
      // objects.
      utObj.init(env);
    synchronized (objects) {
      objects.put(utObj.getID(), utObj);
    }
    return utObj;
  }

  /**
   * @return true if capacity is reserved otherwise false
   */
  @Override
  public synchronized boolean reserveCapacity() throws AGSException, RemoteException {
    try {
      if ((isEnabled()) && (reserved.intValue() != capacity.intValue())) {
        reserved.incrementAndGet();
        return true;
      }
    } catch (AGSException ex) {
      throw ex;
    }
    return false;
  }

  /**
   * Release a reserved capacity.
   */
  @Override
  public void release() throws AGSException, RemoteException {
    try {
      // A release with nothing reserved decrements to -1 and is immediately restored to 0, so
      // extra releases never bank capacity.
      int r = reserved.decrementAndGet();
      if (r < 0) {
        reserved.incrementAndGet();
      }
      // When the count reaches 0 (or was already 0), every held object is shut down and shutdown
      // errors are dropped. Only a disabled context also schedules the process exit.
      if (r <= 0) {
        try {
          shutdownServices();
        } catch (Exception ex) { }
        if (!isEnabled()) {
          LOGGER.debug(MESSAGES[16]);
          ProcessUtil.deletePidFile(PathFinder.getPidsDir(false));
          Thread shutdownThrd = new ShutdownThread();
          shutdownThrd.start();
        }
      } else {
        // Some reservations remain, so the objects stay running.
        LOGGER.debug(MESSAGES[17] + reserved);
      }
    } catch (Exception ex) {
      throw new AGSException(ex);
    }
  }

  /**
   * Receives notification when the client-side runtime no longer holds any references to the object.
   * Deletes the pid file, unregisters and unexports this object, and exits the JVM.
   */
  @Override
  public void unreferenced() {
    // The JVM exits with status 0 even when unregistering or unexporting fails.
    ProcessUtil.deletePidFile(PathFinder.getPidsDir(false));
    try {
      Activatable.unregister(super.getID());
      Activatable.unexportObject(this, true);
    } catch (Exception ex) {}
    System.exit(0);
  }

  /**
   * Each object is shut down by the first matching type, and every object is attempted. The first
   * exception is kept and thrown only after the loop. Objects stay in the map afterwards.
   */
  private void shutdownServices() throws Exception {
    Exception error = null;
    synchronized (this.objects) {
      for (Object listObj : objects.values()) {
        try {
          if (listObj instanceof Service) {
            ((Service)listObj).shutdown();
            continue;
          }
        } catch (Exception ex) {
          error = error == null ? ex : error;
        }
        try {
          if (listObj instanceof UtilityObject) {
            ((UtilityObject)listObj).shutdown();
            continue;
          }
        } catch (Exception ex) {
          error = error == null ? ex : error;
        }
        try {
          if (listObj instanceof ConfigFactory) {
            ((ConfigFactory)listObj).shutdown();
            continue;
          }
        } catch (Exception ex) {
          error = error == null ? ex : error;
        }
      }
    }
    if (error != null) {
      throw error;
    }
  }

  /**
   * Terminate this <code>ServerContext</code> object and its server objects (instances of <code>Service</code>,
   * <code>ConfigFactory</code>, and <code>UtilityObject</code>).
   */
  @Override
  public void terminate() throws AGSException, RemoteException {
    // release shuts objects down only when the count reaches 0, but terminate always schedules the
    // exit, enabled or not.
    release();
    ProcessUtil.deletePidFile(PathFinder.getPidsDir(false));
    Thread shutdownThrd = new ShutdownThread();
    shutdownThrd.start();
  }
  
  /**
   * Remove server object references from the internal collection in this <code>ServerContext</code>
   * object
   * @param id object ID  
   */
  @Override
  public void removeObject(String id) throws RemoteException {
    objects.remove(id);
  }
  
  /**
   * Thread used for shutting down the server.
   */
  private class ShutdownThread extends Thread {
    private final static String threadName = decodeThreadName("Q\010\"7zp.?/kg\025$\022ww\0314.hl983zc\011");
    private ShutdownThread() {
      this.setName(threadName);
      // Daemon, so the thread alone cannot keep the JVM alive.
      this.setDaemon(true);
    }
    @Override
    public void run() {
      try {
        // 5 × 1000 = 5000 ms before exit gives the caller of release or terminate time to receive
        // its reply. An interrupted sleep still exits through finally.
        Thread.sleep(SHUTDOWN_DELAY_SECONDS * 1000);
      } catch (Exception ex) {
      } finally {
        unreferenced();
      }
    }
  }
  
}
