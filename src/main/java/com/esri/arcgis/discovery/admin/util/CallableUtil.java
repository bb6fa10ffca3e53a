package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Utility class to execute a list of callables in a thread pool. 
 */
public class CallableUtil {
	
	/**
	 * Invoke multiple callables concurrently in an ad hoc thread pool.
	 * 
	 * @param callables - list of callables to execute concurrently
	 * @return the list of {@link Future} 
	 * @throws InterruptedException if the current thread is interrupted while waiting 
	 */
	public static<V> List<Future<V>> execute(List<Callable<V>> callables) throws InterruptedException{
		return execute(callables, -1, null);
	}

	/**
	 * Invoke multiple callables concurrently in an ad hoc thread pool. 
	 * Callables that take longer than wait timeout would be cancelled. 
	 * 
	 * @param callables - list of callables to execute concurrently
 	 * @param waitTime - Timeout value, no timeout applies unless it is positive
 	 * @param waitTimeUnit  - the time unit of the waitTime argument, no timeout applies if null
	 * @return the list of {@link Future}
	 * @throws InterruptedException if the current thread is interrupted while waiting 
	 */
	public static<V> List<Future<V>> execute(List<Callable<V>> callables, long waitTime, TimeUnit waitTimeUnit) throws InterruptedException{
		// One thread per callable so that all of them run at once. The size is at least 1 because
		// ThreadPoolExecutor rejects a maximum pool size of 0, which an empty list would otherwise
		// give.
		ExecutorService pool= new ContextThreadPoolExecutor(Math.max(callables.size(), 1));
		List<Future<V>> futures = null;
		try {
			// When the timeout expires, invokeAll cancels the tasks that have not finished, and
			// get() on their futures throws CancellationException.
			if(waitTime>0 && waitTimeUnit!=null){
				futures = pool.invokeAll(callables, waitTime, waitTimeUnit);
			}else{
				futures = pool.invokeAll(callables);
			}
			
			// invokeAll has already waited for every task. Failures and cancellations are
			// swallowed here, so callers must inspect the returned futures; only interruption
			// propagates.
			for(Future future : futures){
				try {
					future.get();
				} catch (InterruptedException e) {
					throw e;
				} catch (Exception e){
					// failures of single callables are ignored here
				}
			}
		} finally {
			// Runs even when interrupted, so the ad hoc pool's threads never outlive the call.
			pool.shutdownNow();
		}
		
		return futures;
	}

	/**
	 * Simple threadpool executor which propagate request contexts to the running threads 
	 */
	@SuppressWarnings("rawtypes")
	static class ContextThreadPoolExecutor extends ThreadPoolExecutor{
		AdminOperationContext context = null;
		String asyncJobId = null;
		
		public ContextThreadPoolExecutor(int size) {
			super(size, //core pool size
					size, // max pool size
					5,//keepAliveTime, 
					TimeUnit.MINUTES,
					new LinkedBlockingQueue<Runnable>());
			// Captured on the constructing thread, so the pool must be built on the thread whose
			// context the tasks should inherit.
			context = AdminOperationContextManager.getContext();
			
			if(AsyncJobsManager.isJobAsync())
				asyncJobId = AsyncJobsManager.getAsyncJobId();
		}
		
		@Override
		protected void beforeExecute(Thread t, Runnable r) {
			if(asyncJobId!=null)
				AsyncJobsManager.adoptThread(asyncJobId); //attach the child thread with the parent thread.
			
			// Each worker takes on the caller's context before a task and drops it after, so
			// pooled threads do not keep it.
			AdminOperationContextManager.attachCurrentThreadToContext(context);
		}
	
		@Override
		protected void afterExecute(Runnable r, Throwable t) {
			AdminOperationContextManager.detachCurrentThreadFromContext();
		}
	}
}
