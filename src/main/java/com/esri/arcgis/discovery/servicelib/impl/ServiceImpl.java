package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.AGSActivationException;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.AGSStartupTimeoutException;
import com.esri.arcgis.discovery.servicelib.AGSUsageTimeoutException;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;
import com.esri.arcgis.discovery.servicelib.ServerDirectoryType;
import com.esri.arcgis.discovery.servicelib.ServiceCallback;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.interop.AutomationException;

import java.io.File;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * @exclude
 */
public class ServiceImpl {
	/**
	 * The folder against which the service is registered on the server instance.
	 */
	protected String folder = null;
	
	/**
	 * The short name of the service
	 */
	protected String serviceName = null;
	
	/**
	 * The service type of the service
	 */
	protected String serviceType = null;
	
	/**
	 * The classic fully qualified service name
	 */
	protected String classicFqsn = null;
	
	/**
	 * The service configuration properties
	 */
	protected ServiceConfigProperties properties = null;
	
	/**
	 * The capabilities string associated with the service
	 */
	protected String capabilities = null;
	
	/**
	 * The service ID of the service
	 */
	protected String serviceID = null;
	
	/**
	 * The usage timeout in long format in seconds
	 */
	protected long usageTimeoutSecs = 0;
	
	/**
	 * The directories in which job registry is to be created
	 */
	protected List<ServerDirectory> dirs = null;
	
	/**
	 * Any startup errors of the service
	 * 
	 */
	protected String startupErrors = null;
	
	/**
	 * The object lock on a boolean transaction timeout status
	 */
	protected Object usageTimeoutBoolLock = new Object();
	
	/**
	 * The timeout boolean status
	 */
	protected boolean bTransactionTimedOut = false;
	
	/**
	 * The service object thread that this service wraps
	 */
	protected SOThread soThread = null;
	
	/**
	 * The inbound request queue that this instance uses to handoff
	 * requests to the service object (i.e.: {@link #soThread soThread}).
	 */
	protected BlockingQueue<Request> inQueue = new LinkedBlockingQueue<Request>();

	/**
	 * The response queue that this instance uses to receive
	 * responses from the service object (i.e.: {@link #soThread soThread}).
	 */
	protected BlockingQueue<Response> outQueue = new LinkedBlockingQueue<Response>();
	
	/**
	 * The folder location for the service logs.
	 */
	protected String serviceLogDir = null;
	
	/**
	 * The logger implementation of this service.
	 */
	protected Logger logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

	/**
	 * The Esri product code running this service.
	 */
	protected EsriProductCode _productCode = EsriProductCode.SERVER;
	
	/**
	 * The environment associated with this service, in the form of key, value pairs.
	 */
	protected Map<String,String> env = null;
	
	/**
	 * Controls the initialization of the service object thread.
	 * @param serviceID The service ID of the service
	 * @param properties The configuration properties of the service
	 * @param env The environment associated with this service
	 * @param dirs The directories in which job registry is to be created
	 * @param productCode The Esri product code running this service.
	 * @param callback The callback handed to the service object thread
	 * @throws Exception
	 */
	public synchronized void init(String serviceID,ServiceConfigProperties properties,
			Map<String,String> env,
			List<ServerDirectory> dirs, EsriProductCode productCode, ServiceCallback callback) throws Exception
	{
		try {
			// Both are required; a null is rejected before any state changes.
			Args.checkForNull(serviceID);
			Args.checkForNull(properties);
			
			// A null product code keeps the previous one, which starts as SERVER.
			if(productCode!=null){
				
				_productCode=productCode;
			}
		}catch(Exception e) {
			throw e;
		}
		
		this.serviceID=serviceID;
		this.properties = properties;
		this.dirs=dirs;
		this.env=env;
		
		this.capabilities = properties.getServiceCapabilities();
		this.folder = properties.getFolder();
		this.serviceName = properties.getServiceName();
		this.serviceType = properties.getServiceType();
		this.classicFqsn = ServiceNameBuilder.buildClassicFQServiceName(folder, serviceName, serviceType);
		// Replaces the server-wide logger; before init, logging goes to that default logger.
		this.logger = LoggerFactory.getLogger(classicFqsn, PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		// Zero or less means requests wait for a response without limit.
		this.usageTimeoutSecs = this.properties.getMaxUsageTime();
		
		// Drops anything left from a previous thread before the new one starts; the same queues
		// are reused across restarts.
		inQueue.clear();
		outQueue.clear();
		
		CountDownLatch latch = new CountDownLatch(1);
		
		// Resolved before any thread exists. This fails when no directories are given or none is
		// of type JOBREGISTRY.
		String jobRegistryPath = resolveJobRegistryPath();
		
		this.soThread = new SOThread(serviceID,_productCode,properties,env, dirs,jobRegistryPath,inQueue,outQueue,latch);
		
		soThread.setLogger(this.logger);
		
		soThread.setCallback(callback);
		
		logger.debug("Starting service object thread");
		soThread.start();
		boolean bDidLoad = latch.await(
				properties.getMaxStartupTime(),TimeUnit.SECONDS);

		if(bDidLoad==false) {
			// The started thread keeps running; soThread still refers to it, so cleanup can stop
			// it.
			throw new AGSStartupTimeoutException(ServiceLibLogCode.SERVICE_STARTUP_TIMEOUT.message());
		}
			
		synchronized (outQueue) {
			if(outQueue.peek()!=null) {
				Response response = outQueue.poll();
				
				if(response!=null){
					if(response.getException() != null){
						Throwable t = response.getException();
						logger.debug(t.getLocalizedMessage());
						// The failed thread has already ended, because its server object stayed
						// null.
						throw new Exception(t);
					}
					
					if (response instanceof StartupResponse) {
						StartupResponse sr = (StartupResponse)response;
						if(sr.getStartupErrors()!=null){
							// A restart that reports no errors keeps the earlier value.
							startupErrors = sr.getStartupErrors();
						}
					}
				}				
			}

		}
	}
	
	/**
	 * Unique identifier associated with the service.
	 * 
	 * @return	the service identifier
	 */
	public String getServiceIdentifier()
	{
		return serviceID;
	}

	/**
	 * Returns any service startup errors as a String.
	 * 
	 * @return any startup errors.
	 * @throws AGSException
	 */
	public String getStartupErrors() throws RemoteException, AGSException
	{
		return startupErrors;
	}
	
	/**
	 * Entry point for the service implementation to handle requests.
	 * 
	 * @param req	request that needs to be handled
	 * @return the corresponding service response
	 * @throws AGSUsageTimeoutException	if the usage time out is exceeded
	 * @throws AGSActivationException if the service object reported an activation failure
	 * @throws Exception			if failure occurs while processing requests
	 */
	public synchronized Response handleRequest(Request req)
			throws AGSUsageTimeoutException, AGSActivationException, Exception
	{
		// A transaction may have previously timed out; create a new service
		// thread if needed.
		synchronized(usageTimeoutBoolLock) {
			if(bTransactionTimedOut){
				// The restart reuses the same service ID and the previous callback (null if there
				// was no thread).
				init(this.serviceID,this.properties, this.env,this.dirs,this._productCode,this.soThread==null?null:this.soThread.getCallback());
				bTransactionTimedOut = false;
			}
		}
		
		Args.checkForNull("req",req);
		
		if(req.getRequestTarget() == RequestTarget.SERVER_OBJECT_EXTENSION){
			String extName = req.getExtension();
			try{
				// The request object is modified; extension requests carry that extension's
				// capabilities instead of the service's.
				req.setCapabilities(properties.getExtensionCapabilties(extName));
			}catch(AGSUsageTimeoutException e) {
				throw e;
			}
		}else{
			try{
				req.setCapabilities(capabilities);
			}catch(AGSUsageTimeoutException e) {
				throw e;
			}
		}
		
		// This method is synchronized, so only one request is outstanding and the next response
		// belongs to it. The time includes the queue waits.
		long before = System.currentTimeMillis();
		enqueueRequest(req);
		Response response = dequeueResponse();
		long after = System.currentTimeMillis();
		
		// Statistics logging
		logger.log(Level.STAT, StatLogCode.USAGE_TIME, ((double)(after - before)) / (double)1000, new String[]{});
		
		// Re-throw the exception reported by the service object.
		if(response.getException() != null) {
			
			Throwable t = response.getException();
			String msg = "";
			
			// Only AutomationException text goes into the log, with line breaks collapsed, e.g.
			// "a\r\nb" becomes "a b". Other failures log an empty message.
			if (t instanceof AutomationException) {
				msg = t.getMessage().replaceAll("[\\r\\n]+", " ");
			}
			
			try {
				//Log the request processing failed by itself.
				logger.log(Level.SEVERE, ServiceLibLogCode.REQUEST_PROCESSING_FAILED.params(classicFqsn, msg), new String[]{});
				logger.debug(t.getLocalizedMessage());
				
				// Activation failures keep their type; everything else is wrapped at the throw
				// below.
				if (t instanceof AGSActivationException)
					throw (AGSActivationException)t;
			}catch(AGSUsageTimeoutException e) {
				throw e;
			}
			throw new Exception(t);
		}

		// Set only on success.
		response.setProcessingTimeInMillis(after - before);
		return response;
	}
	
	/**
	 * Returns true if the service is configured to accept requests 
	 * against the specified extension.  
	 * 
	 * @param extensionName the extension name that needs to be processed
	 * @return true if the extension is enabled; false otherwise
	 * @throws Exception	if the service extension validity cannot be checked
	 */
	public boolean isExtensionEnabled(String extensionName) throws Exception
	{
		// Requires init first; properties is null before.
		return this.properties.containsExtension(extensionName);
	}
	
	/**
	 * Stops the service object thread and waits for it to end.
	 */
	public void cleanup()
	{
		
		// Not synchronized with handleRequest. It waits without a time limit, checking every 500
		// ms, and ignores interruptions while sleeping.
		logger.log(Level.FINE, ServiceLibLogCode.SO_SHUTTING_DOWN.params(classicFqsn),new String[]{});
		
		if(soThread != null){
			try{
				if(soThread.isAlive()){
					soThread.stopThread();
					
					// wait for the thread to end
					while(soThread.isAlive()){
						try{
							Thread.sleep(500L);
						}catch(Exception e){
							// keep waiting
						}
					}
				}
			}catch(Exception e){
				throw e;
			}
			
			soThread = null;
		}
	}

	/**
	 * Puts a request in the inbound queue for the
	 * {@link #soThread soThread} to process.
	 */
	protected void enqueueRequest(Request req) throws InterruptedException
	{		
		logger.debug("Enqueue request for service " + classicFqsn + ".");
			
		try {				
			// The queue is unbounded, so this does not block for capacity.
			inQueue.put(req);
		} catch (InterruptedException ex) {
			throw ex;
		}
	}
	
	/**
	 * Waits to receive a response from the {@link #soThread soThread}; 
	 * throws a transaction timed out exception if there is no response
	 * found from the thread.
	 * 
	 * @return the response
	 * @throws AGSUsageTimeoutException
	 * @throws InterruptedException if interrupted while waiting; the next request restarts the service object
	 */
	protected Response dequeueResponse() throws AGSUsageTimeoutException, InterruptedException
	{
		logger.debug("Waiting for response from service " + classicFqsn + ".");

		Response response = null;
			
		try {
			if(usageTimeoutSecs <= 0){
				response =  outQueue.take();
			}else{
				// Waits at most usageTimeoutSecs, e.g. 60 gives one minute.
				response = outQueue.poll(usageTimeoutSecs, TimeUnit.SECONDS);				
				if(response==null){
					synchronized(usageTimeoutBoolLock){
						// Makes the next handleRequest rebuild the thread through init. stopThread
						// also stops a late response from reaching the shared queue.
						bTransactionTimedOut = true;
					}
					
					soThread.stopThread();
					
					// Usage timeout exceeded.
					logger.log(Level.STAT, StatLogCode.USAGE_TIME, usageTimeoutSecs, new String[]{});		
					throw new AGSUsageTimeoutException(ServiceLibLogCode.REQUEST_TIMED_OUT.message());
				}
			}
		} catch (InterruptedException e) {
			// Being interrupted also discards the thread, so the next request restarts it.
			synchronized(usageTimeoutBoolLock){
				bTransactionTimedOut = true;
			}
			soThread.stopThread();
			throw e;
		}	
		return response;
	}
	
	/**
	 * Returns the job registry path under the registered job registry
	 * directory, creating it if it does not exist.
	 * 
	 * @return the path of the job registry directory
	 * @throws Exception if the jobregistry directory cannot be resolved.
	 */
	private String resolveJobRegistryPath() throws Exception
	{
		if(this.dirs != null){
			try{
				for(ServerDirectory dir:dirs){
					if(dir.getType() == ServerDirectoryType.JOBREGISTRY){
						// The first JOBREGISTRY directory wins, e.g. "/srv/dirs" gives
						// "/srv/dirs/jobregistry" where the separator is '/'.
						String path = dir.getPath() + File.separator + "jobregistry";
						
						File f = new File(path);
						if(!f.exists()){
							f.mkdirs();
						}
						return path;
					}
				}
			}catch (Exception e){
				throw e;
			}
		}else{
			// Distinct message from the case below, where directories exist but none is a job
			// registry.
			throw new Exception(ServiceLibLogCode.SERVER_DIRS_NOT_CONFIGURED.message());
		}
		throw new Exception(ServiceLibLogCode.SERVER_DIR_NOT_FOUND.params(ServerDirectoryType.JOBREGISTRY).message());
	}
}
