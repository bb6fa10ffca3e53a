/*
 * Runs admin operations as background jobs and records their progress in a configuration store.
 * submitOperation registers a random job id, then calls the given method reflectively on a
 * one-thread executor. The worker thread is marked through thread-locals as belonging to that job,
 * and the static write and step methods called from inside the operation use those marks to find
 * the job; on unmarked threads they do nothing. Job status moves from EXECUTING to COMPLETED, or
 * to CANCELLED when cancelJob has set CANCELLING in the meantime. jobStore is shared by every
 * caller and must be set through initialize before any job method is used.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncJobsManager implements ResourceManager{

    /**
     * Set only by initialize; it is static, so every instance and all static helpers share one
     * store, and it is null until initialize runs.
     */
    private static ConfigStore jobStore;

	public static final String JOB_ID 					= "jobid"; //$NON-NLS-1$
    public static final String STATUS 					= "status"; //$NON-NLS-1$
    public static final String TOTAL_STEPS 				= "totalsteps"; //$NON-NLS-1$
    public static final String CURRENT_STEP 			= "currentstep"; //$NON-NLS-1$
    public static final String STEP_INFO 				= "stepInfo"; //$NON-NLS-1$
    public static final String START_TIME 				= "starttime"; //$NON-NLS-1$
    public static final String END_TIME 				= "endtime"; //$NON-NLS-1$
    public static final String JOB_NAME 				= "name"; //$NON-NLS-1$
    public static final String RESULTS_AVAIALBLE 		= "resultsAvailable"; //$NON-NLS-1$
    public static final String ERRORS 					= "messages"; //$NON-NLS-1$
    public static final String REPORTS                  = "serviceStartupResults"; //$NON-NLS-1$
    public static final String OPERATION_RESPONSE       = "operationResponse"; //$NON-NLS-1$
    
    private static Logger logger;
     
    /**
     * Optional second store whose step counter incrementAsyncJobStepCount also advances; it is
     * static, so one value is shared by all threads until removeConfigStore clears it.
     */
    private static ConfigStore pushedConfigStore;
    
	/**
	 * Per-thread job binding: the flag says whether the current thread works for a job, and
	 * currentJobId names that job; every new thread starts with false and null.
	 */
	static ThreadLocal<Boolean> jobAsyncFlag;
	static ThreadLocal<String> currentJobId;
	static ThreadLocal<AsyncJobStatus> currentJobStatus;
	
	private static class InstanceHolder
	{
		/**
		 * Built on the first call to getInstance, because the holder class is only initialized
		 * then.
		 */
		private static final AsyncJobsManager instance = new AsyncJobsManager();
	}
	
	/**
	 * Returns an instance of this class.
	 * @return It returns an <code>AsyncJobsManager</code> object.
	 */
	public static AsyncJobsManager getInstance()
	{
		return InstanceHolder.instance;
	}

	
	static
	{
	    jobStore = null;
		logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), 
				PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		pushedConfigStore = null;
		
		jobAsyncFlag = new ThreadLocal<Boolean> () {
		    @Override protected Boolean initialValue() {
		        return new Boolean(false);
		    }
		};
		
		currentJobId = new ThreadLocal<String> () {
            @Override protected String initialValue() {
                return null;
            }
        };

        currentJobStatus = new ThreadLocal<AsyncJobStatus> () {
            @Override protected AsyncJobStatus initialValue() {
                return null;
            }
        };
	}
    
    @Override
    public void initialize(ConfigStore configStore, SiteManager smgr) throws AdminException {
        Args.checkForNull(new Object[] {configStore});
        jobStore = configStore;
    }
    
    @Override
    public void refresh(ConfigStore configStore) throws AdminException 
    {
      
    }
    
    @Override
    public void cleanup() throws AdminException 
    {
      
    }
    
    @Override
    public ConfigStore getConfigStore() {
        return jobStore;
    }

    public String submitOperation(final String opName, final Object instance, 
            final Method method, final Object... args) throws AdminException {
        // The text of a random UUID gives each submission its own job id.
        String jobId = ""+UUID.randomUUID();
        jobStore.putAsyncJob(jobId);
        
        // Taken on the submitting thread so the worker can be attached to the same context before
        // the method runs.
        AdminOperationContext ctx = AdminOperationContextManager.getContext();
        
        // Stored before the worker starts, so this attribute exists even while the task is still
        // queued.
        jobStore.putAsyncJobAttr(jobId, attrKeys[1], method.getName());
        
		// Each job gets a new one-thread pool; the shutdown below lets the queued task finish and
		// then lets the thread end, so submitOperation returns the id without waiting.
		ExecutorService threadExecutor = Executors.newFixedThreadPool(1);

		threadExecutor.execute(new Runnable() {

			@Override
			public void run() {
			    // Binding the worker to this job is what lets writeAsyncJobError and the other
			    // static writers, called from the invoked method, reach this job's record.
			    jobAsyncFlag.set(new Boolean(true));
			    currentJobId.set(jobId);
			    // The end time goes under a different key depending on how the job ends
			    String endTimeKey = runKeys[1];
				try {
				    try {
					
					AdminOperationContextManager.attachCurrentThreadToContext(ctx);
					
					jobStore.putAsyncJobName(jobId, opName);
	                jobStore.putAsyncJobStatus(jobId, AsyncJobStatus.EXECUTING);
					jobStore.putAsyncJobAttr(jobId, runKeys[0], method.getName());
					jobStore.putAsyncJobAttr(jobId, runKeys[3], new Date());
                    
                    method.invoke(instance, args);

					// CANCELLING here means cancelJob was called while the method ran, so the job
					// ends as CANCELLED; otherwise it ends as COMPLETED.
					if(jobStore.getAsyncJobStatus(jobId) == AsyncJobStatus.CANCELLING) {
	                    jobStore.putAsyncJobStatus(jobId, AsyncJobStatus.CANCELLED);
	                } else {
	                    jobStore.putAsyncJobStatus(jobId, AsyncJobStatus.COMPLETED);
	                }
					// A normal return records the end time under runKeys[4]; if an Error rather
					// than an Exception escapes, neither assignment runs and runKeys[1] is kept.
					endTimeKey = runKeys[4];
			    } catch(Exception e) {
					try {
					    // Method.invoke wraps an exception from the target in
					    // InvocationTargetException, so the cause carries the operation's own
					    // message; the exception itself is used when it has no cause.
					    Throwable cause = e.getCause() != null ? e.getCause() : e;
					    writeAsyncJobError(cause.getMessage() != null ? cause.getMessage() : cause.toString());
                        // A failed job still ends as COMPLETED, or as CANCELLED, and the failure
                        // is kept only in its error list.
                        if(jobStore.getAsyncJobStatus(jobId) == AsyncJobStatus.CANCELLING) {
                            jobStore.putAsyncJobStatus(jobId, AsyncJobStatus.CANCELLED);
                        } else {
                            jobStore.putAsyncJobStatus(jobId, AsyncJobStatus.COMPLETED);
                        }
					} catch(AdminException ae) {
					    // If recording the error fails, it is only logged, and the end-time key is
					    // still switched to runKeys[2] below.
					    logger.debug(ae.getMessage());
                    }
					endTimeKey = runKeys[2];
                }
                } finally {
                    try {
	                    // Runs whatever the outcome; a store failure here is printed and does not
	                    // stop the thread from being detached.
	                    jobStore.putAsyncJobAttr(jobId, endTimeKey, new Date());
	                } catch(AdminException e) {
	                    e.printStackTrace();
                    }
                    // Clears the binding so the pool thread holds no job state afterwards.
                    detachThread();   
                }
			}
		});

        threadExecutor.shutdown();
        return jobId;
    }
    
    public void pushConfigStore(ConfigStore cstore) {
        pushedConfigStore = cstore;
    }
    
    public void removeConfigStore() {
        pushedConfigStore = null;
    }
    
    /**
     * Resets all three thread-locals; this pairs with adoptThread for threads that join a job
     * outside submitOperation.
     */
    public static void detachThread() {
        jobAsyncFlag.set(new Boolean(false));
        currentJobId.set(null);
        currentJobStatus.set(null);
    }
    
    /**
     * Binds the calling thread to an existing job so its static writes go there; currentJobStatus
     * is left as it is, and detachThread should follow when the work is done.
     */
    public static void adoptThread(String jobId) {
        jobAsyncFlag.set(new Boolean(true));
        currentJobId.set(jobId);
    }

    /**
     * This only marks the request: the running operation has to poll isJobCancelled, and
     * submitOperation turns CANCELLING into CANCELLED once the method returns.
     */
    public void cancelJob(String jobId) throws AdminException {
        jobStore.putAsyncJobStatus(jobId, AsyncJobStatus.CANCELLING);
    }

    public String[] getAllAsyncJobs() throws AdminException {
        return jobStore.getAllAsyncJobs();
    }
    
    public AsyncJobStatus getJobStatus(String jobId) throws AdminException {
        return jobStore.getAsyncJobStatus(jobId);
    }
    
    /**
     * True once writeAsyncJobResult has stored a non-null result for this job.
     */
    public boolean isResultAvailable(String jobId) throws AdminException {
        return (jobStore.getAsyncJobResult(jobId) != null);
    }
    
    public String[] getJobMessages(String jobId) throws AdminException {
        return jobStore.getAsyncJobMessages(jobId);
    }
    
    public void writeAsyncJobError(String error) throws AdminException {
        // Does nothing on a thread not bound to a job; the stored text is first cut down by
        // extractErrorMessage.
        if (AsyncJobsManager.isJobAsync()) 
            jobStore.putAsyncJobError(AsyncJobsManager.getAsyncJobId(), 
                    extractErrorMessage(error));
    }
    
    public String[] getJobErrors(String jobId) throws AdminException {
        return jobStore.getAsyncJobErrors(jobId);
    }
    
    public Map<String, Object> getJobAttributes(String jobId) throws AdminException {
        return jobStore.getAsyncJobAttrs(jobId);
    }

    public Object getJobAttribute(String jobId, String key) throws AdminException {
        return jobStore.getAsyncJobAttr(jobId, key);
    }
    
    public static boolean isJobAsync() {
        return jobAsyncFlag.get().booleanValue();
    }
    
    public static String getAsyncJobId() {
        return (currentJobId.get());
    }
    
    /**
     * Reads the bound job's status from the store on each call. It returns false on an unbound
     * thread or for any status other than CANCELLING; otherwise it throws
     * AsyncJobCancelledException when exception is true and returns true when it is false.
     */
    public static boolean isJobCancelled(boolean exception) throws 
            AdminException, AsyncJobCancelledException {
        if (!isJobAsync()) {
            return false;
        } else {
            if (jobStore.getAsyncJobStatus(AsyncJobsManager.getAsyncJobId()) !=
                    AsyncJobStatus.CANCELLING)
                return false;
        }
        
        if (exception)
            throw new AsyncJobCancelledException();
        
        return true;
    }

    /**
     * Ignored unless the thread is bound and the job is EXECUTING; besides the total, it resets
     * the current-step attribute to 0.
     */
    public static void writeAsyncJobTotalStepCount(int count) throws AdminException {
        if (!isJobAsync() || (jobStore.getAsyncJobStatus(AsyncJobsManager.getAsyncJobId()) 
                != AsyncJobStatus.EXECUTING)) 
            return;

        jobStore.putAsyncJobAttr(currentJobId.get(), attrKeys[7], count);
        // attrKeys[4] to [6] are built from the same literal, so this is the attribute
        // incrementAsyncJobStepCount reads and writes.
        jobStore.putAsyncJobAttr(currentJobId.get(), attrKeys[6], 0);
	}

    public static void incrementAsyncJobStepCount() throws AdminException {
        if (!isJobAsync()) 
            return;

        Integer currentStep;
        // The local store only advances while EXECUTING. attrKeys[4] and [5] are the same key, so
        // a stored 3 becomes 4. The value must already be an Integer, as
        // writeAsyncJobTotalStepCount leaves it, or unboxing fails.
        if (jobStore.getAsyncJobStatus(AsyncJobsManager.getAsyncJobId()) 
                == AsyncJobStatus.EXECUTING) {
            currentStep = (Integer)jobStore.getAsyncJobAttr(currentJobId.get(),
                    attrKeys[4]);
            jobStore.putAsyncJobAttr(currentJobId.get(), attrKeys[5],
                    currentStep.intValue()+1);
        }

        // The pushed store advances whatever the job's status; attrKeys[2] and [3] also share one
        // literal, so it reads and writes one attribute.
        if (pushedConfigStore != null) {
            currentStep = (Integer)pushedConfigStore.getAsyncJobAttr(currentJobId.get(),
                    attrKeys[2]);
            pushedConfigStore.putAsyncJobAttr(currentJobId.get(), attrKeys[3],
                    currentStep.intValue()+1);
        }
	}

    public static void writeAsyncJobMessage(String message) throws AdminException {
        if (AsyncJobsManager.isJobAsync()) 
            jobStore.putAsyncJobMessage(AsyncJobsManager.getAsyncJobId(), message);
	}
    
    public static void writeAsyncJobResult(Object result) throws AdminException {
        if (AsyncJobsManager.isJobAsync()) 
            jobStore.putAsyncJobResult(AsyncJobsManager.getAsyncJobId(), result);
    }

	public static String getAsyncJobName(String jobId) throws AdminException {
        return jobStore.getAsyncJobName(jobId);
    }
	
	public static Object getAsyncJobResult(String jobId) throws AdminException {
        return jobStore.getAsyncJobResult(jobId);
    }

	public static void setAsyncJobStatus(AsyncJobStatus status) throws AdminException {
        if (AsyncJobsManager.isJobAsync()) 
            jobStore.putAsyncJobStatus(AsyncJobsManager.getAsyncJobId(), status);
	}
	
	// Keeps only the text after the last marker, if there is one
	private static String extractErrorMessage(String nativeError) {
	    // The offset 5 is the length of attrKeys[0], whose literal has five characters and keeps
	    // that length when decoded, so the substring starts right after the last marker; with no
	    // marker the input is returned untrimmed.
	    StringBuilder b = new StringBuilder(nativeError);
        int index = b.lastIndexOf(attrKeys[0]);
        if (index != -1)
            return b.substring(index + 5).trim();
    
	    return nativeError;
	}

	/**
	 * Built once by the static block below; equal literals decode to equal strings, so indexes 2
	 * to 6 all hold the same key.
	 */
	private static final String[] attrKeys;
	
	static 
	{
	    String[] keys = new String[8];
        keys[0]=decodeKey("lE65\006"); //$NON-NLS-1$
        keys[1]=decodeKey("jZ=}GqC7a"); //$NON-NLS-1$
        keys[2]=decodeKey("f_*}Ck^+{Cu"); //$NON-NLS-1$
        keys[3]=decodeKey("f_*}Ck^+{Cu"); //$NON-NLS-1$
        keys[4]=decodeKey("f_*}Ck^+{Cu"); //$NON-NLS-1$
        keys[5]=decodeKey("f_*}Ck^+{Cu"); //$NON-NLS-1$
        keys[6]=decodeKey("f_*}Ck^+{Cu"); //$NON-NLS-1$
        keys[7]=decodeKey("qE,nJv^=\177U"); //$NON-NLS-1$
		
		attrKeys = keys;
	}

	// Keys used by the job runner thread
	private static final String[] runKeys;

	static
	{
	    // By use in submitOperation, 0 keys the method name and 3 the start time, while 1, 2 and 4
	    // key the end time for an Error, a caught Exception and a normal return.
	    String[] keys = new String[5];
        keys[0]=decodeRunKey("T,7`zO5=|"); //$NON-NLS-1$
        keys[1]=decodeRunKey("Z>=`o^8&{v^"); //$NON-NLS-1$
        keys[2]=decodeRunKey("]=;~~_(;\177~"); //$NON-NLS-1$
        keys[3]=decodeRunKey("H(3`oO5?w"); //$NON-NLS-1$
        keys[4]=decodeRunKey("^26frV9"); //$NON-NLS-1$

		runKeys = keys;
	}

	// Reverses the XOR masking of the attribute key literals
	private static String decodeKey(String encoded) {
	    // Each character is XORed with a mask picked by its index modulo 5, so the output keeps
	    // the input's length; for example, index 7 gets mask 88 because 7 % 5 = 2. Interning makes
	    // equal keys the same String instance.
	    char[] chars = encoded.toCharArray();
	    for (int i = 0; i < chars.length; i++) {
	        int mask;
	        switch (i % 5) {
	            case 0: mask = 5; break;
	            case 1: mask = 42; break;
	            case 2: mask = 88; break;
	            case 3: mask = 15; break;
	            default: mask = 38; break;
	        }
	        chars[i] = (char) (chars[i] ^ mask);
	    }
	    return new String(chars).intern();
	}

	// Reverses the XOR masking of the job runner key literals
	private static String decodeRunKey(String encoded) {
	    // Same position-based scheme as decodeKey but with its own masks; for example, index 6
	    // gets mask 92 because 6 % 5 = 1.
	    char[] chars = encoded.toCharArray();
	    for (int i = 0; i < chars.length; i++) {
	        int mask;
	        switch (i % 5) {
	            case 0: mask = 59; break;
	            case 1: mask = 92; break;
	            case 2: mask = 82; break;
	            case 3: mask = 18; break;
	            default: mask = 27; break;
	        }
	        chars[i] = (char) (chars[i] ^ mask);
	    }
	    return new String(chars).intern();
	}
}
