package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.services.AutoDeployer;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.AsyncJobCancelledException;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.WritesAsyncMessages;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Singleton resource manager for the clusters of a Site. Every method except getConfigStore relies
 * on initialize having set configStore first.
 */
public class ClusterManager implements ResourceManager {

	/**
	 * Used by validate only when it is given neither a new nor an old protocol.
	 */
	private static final ClusterProtocolType DEFAULT_PROTOCOL_TYPE = ClusterProtocolType.TCP;

	private String defaultClusterKey = stringTable[6]; 
	
	private ConfigStore configStore = null;
	private Logger logger =
		LoggerFactory.getAdminLogger(
			PathFinder.getDefaultLogHomeDir(),
			PathFinder.getEtcDir(false),
			PathFinder.getDefaultStatsDir());
	
	/**
	 * Start and stop timeouts are in minutes, since every call site pairs them with
	 * TimeUnit.MINUTES. A missing or non-numeric property makes Long.parseLong throw during
	 * construction, which surfaces from getInstance.
	 */
	private long startTimeout = 
		Long.parseLong(AdminProperties.get(stringTable[3]));
	private long stopTimeout = 
		Long.parseLong(AdminProperties.get(stringTable[5]));
	/**
	 * The property is in minutes and is converted to milliseconds, e.g. 5 becomes 300000.
	 */
	private long lockTimeoutMillis =
		60 * 1000 * Long.parseLong(AdminProperties.get(stringTable[4]));
	
	/**
	 * Read once when the singleton is built and handed to joinCluster with the site password.
	 */
	private String clusterAuthKey =
		AdminProperties.get(stringTable[7]);
	
	/**
	 * Null until initialize runs. It is read only when joining a cluster.
	 */
	private String sitePassword;
	
	@Override
	public void initialize(ConfigStore configStore, SiteManager manager)
	throws AdminException {
		Args.checkForNull(configStore);
		this.configStore = configStore;

		this.sitePassword = configStore.getSitePassword();
	}

	@Override
	public void refresh(ConfigStore configStore) throws AdminException {}

	@Override
	public void cleanup() throws AdminException {
		// Deletes clusters one at a time. The first failure stops the loop, so later clusters are
		// left in place.
		try {
			// Stop and delete existing clusters.
			for (Cluster cluster : configStore.getAllClusters()) {				
				deleteCluster(cluster.getClusterName());
			}
		}
		catch (AdminException ae) {
			logger.debug(ae.getLocalizedMessage());
			throw ae;
		}
		catch (Exception e) {
			logger.debug(e.getLocalizedMessage());
		    throw new AdminException(e);
		}
	}
	
	@Override
	public ConfigStore getConfigStore() {
		return configStore;
	}
		
	/**
	 * Holder idiom: the instance is created on the first getInstance call, and JVM class
	 * initialization makes that creation thread safe.
	 */
	private static class InstanceHolder {
		private static final ClusterManager INSTANCE = new ClusterManager();
	}
	
	public static ClusterManager getInstance(){
		return InstanceHolder.INSTANCE;
	}
	
	/**
	 * Creates a new cluster in a Site. Invokes the existing registerCluster
	 * with overwrite set to true.
	 * 
	 * @param cluster The cluster to be registered.
	 * @throws AdminException if validation of the cluster details fails or an
	 * error occurs during publishing the cluster details.
	 */
	public void createCluster(Cluster cluster) throws AdminException {
		try {
			logger.log(Level.INFO, AgsadminLogCode.CREATING_CLUSTER.params(cluster.getClusterName()), 
				new String[] { });			
			registerCluster(cluster, true);
			logger.log(Level.INFO, AgsadminLogCode.CLUSTER_CREATED.params(cluster.getClusterName()),
				new String[] { });			
		}
		catch (Exception e) {
			LogCode errorLogCode = AgsadminLogCode.CLUSTER_CREATION_FAILED.params(cluster.getClusterName());
			logger.log(Level.SEVERE, errorLogCode, e);			
			throw new AdminException(errorLogCode, e);
		}
	}

	/**
	 * Deploys the services that are present in the default autodeploy
	 * folder to the default cluster.
	 * 
	 * @throws AdminException
	 */
	public void autodeployServicesToDefaultCluster() throws AdminException {
		// Falls back to the first stored cluster only when no cluster has the configured name.
		// With no clusters at all, the configured name is still passed to the deployer.
		String clusterName = AdminProperties.get(stringTable[0]);
		// first check if a cluster exists with this name.
		Cluster cluster = getCluster(clusterName);
		if (cluster == null) {
			// If not, then use first existing cluster when present.
			Cluster[] clusters = getAllClusters();
			if (clusters.length > 0) {
				if(clusters[0].getClusterName() != null){
					clusterName = clusters[0].getClusterName();
				}
			}
		}
		new AutoDeployer(PathFinder.getAutoDeployDir(false)).deploy(clusterName);
	}
	
	/**
	 * Start all the cluster members by turning them to started state.
	 * 
	 * @param clusterName The key of cluster object.
	 * @throws AdminException if an error occurs while starting the 
	 * cluster members.
	 */	
	public void startCluster(String clusterName) throws AdminException {
		Args.checkForNull(clusterName);
		try {
			configStore.acquireClusterLock(clusterName, lockTimeoutMillis);
			Cluster cluster = getExistingCluster(clusterName);
			// The STARTED state is stored before the machines are started, so it stays recorded
			// even if starting them fails or times out.
			cluster.setConfiguredState(State.STARTED);
			configStore.putCluster(cluster);
			// A cluster with no machines only has its state recorded.
			if (cluster.getMachines().length > 0) {
				SiteManager.getInstance().getServerMachineManager()
					.startServerMachines(cluster.getMachines(), false, startTimeout,
						TimeUnit.MINUTES);
			}
			logger.log(Level.INFO, AgsadminLogCode.CLUSTER_START_SUCCEEDED
					.params(cluster.getClusterName()), new String[] { });			
		}
		catch (AdminException ae) {
			logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_START_FAILED.params(clusterName), ae);			
			throw ae;
		}
		catch (Exception e) {
			throw new AdminException(AgsadminLogCode.CLUSTER_START_FAILED.params(clusterName), e);
		}
		finally {
			if (configStore != null && clusterName != null) {
				configStore.releaseClusterLock(clusterName);
			}
		}		
	}
	
	/**
	 * Restart all the clusters.
	 * 
	 * @throws AdminException if an error occurs while stopping or 
	 * starting cluster members.
	 */	
	public void restartAllClusters() throws AdminException {
		try {
			Cluster[] clusters = getAllClusters();
			if (clusters.length == 0)
				return;
			
			List<Callable<Void>> tasks = new ArrayList<Callable<Void>>();
			
			for (Cluster c: clusters) {
				tasks.add(new RestartClusterTask(c));
			}
			
			// each task stops and then starts its cluster, so allow twice the combined timeouts
			List<Future<Void>> results =
				CallableUtil.execute(tasks, 2 * (startTimeout + stopTimeout), TimeUnit.MINUTES);
			
			// Any failed restart, timeouts included, is reported as a restart timeout. The first
			// failure ends the wait on the remaining futures, and the outer catch wraps the
			// exception once more.
			for (Future<Void> r : results) {
				try {
					r.get();
				} catch (Exception e) {
					throw new AdminException(AgsadminLogCode.CLUSTERS_RESTART_TIMEOUT.message(), e);
				}
			}
		}
		catch (Exception e) {
			logger.debug(e.getLocalizedMessage());
			throw new AdminException(e);
		}
	}
	
	private class RestartClusterTask implements Callable<Void> {

		private Cluster cluster = null;
		
		public RestartClusterTask(Cluster cluster) {
			Args.checkForNull(cluster);
			this.cluster = cluster;
		}
		
		@Override
		public Void call() throws Exception {
			// Stop and start each take and release the cluster lock separately, so another
			// operation on the cluster can run between them.
			stopCluster(cluster.getClusterName());
			startCluster(cluster.getClusterName());
			return null;
		}
	}
	
	/**
	 * Stop all cluster members by turning them to stopped state.
	 * 
	 * @param clusterName The key of cluster object.
	 * @throws AdminException if an error occurs while stopping the 
	 * cluster members.
	 */
	public void stopCluster(String clusterName) throws AdminException {
		Args.checkForNull(clusterName);
		try {
			configStore.acquireClusterLock(clusterName, lockTimeoutMillis);
			Cluster cluster = getExistingCluster(clusterName);
			cluster.setConfiguredState(State.STOPPED);
			configStore.putCluster(cluster);
			if (cluster.getMachines().length > 0) {
				SiteManager.getInstance().getServerMachineManager()
					.stopServerMachines(cluster.getMachines(), false, 
						stopTimeout, TimeUnit.MINUTES);
			}
			logger.log(Level.INFO, AgsadminLogCode.CLUSTER_STOP_SUCCEEDED.params(clusterName), new String[] { });			
		}
		catch (AdminException ae) {
			logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_STOP_FAILED.params(clusterName), ae);			
			throw ae;
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_STOP_FAILED.params(clusterName), e);			
			throw new AdminException(AgsadminLogCode.CLUSTER_STOP_FAILED.params(clusterName), e);
		} finally {
			if (configStore != null && clusterName != null) {
				configStore.releaseClusterLock(clusterName);
			}
		}
	}
	
	/**
	 * Stop all cluster members of all the clusters.
	 * 
	 * @throws AdminException if an error occurs while stopping the 
	 * cluster members.
	 */
	public void stopAllClusters() throws AdminException {
		String clusterName = null;
		try {
			// Holds the site lock for the whole loop instead of per-cluster locks. The first
			// failing cluster ends the loop, and clusterName stays null in the log if the failure
			// comes before the loop.
			configStore.acquireSiteLock(SiteManager._maxLockWaitTime);
			Cluster[] clusters = configStore.getAllClusters();
			for (Cluster cluster : clusters){
				clusterName = cluster.getClusterName();
				getExistingCluster(clusterName);
				cluster.setConfiguredState(State.STOPPED);
				configStore.putCluster(cluster);
				if (cluster.getMachines().length > 0) {
					SiteManager.getInstance().getServerMachineManager()
						.stopServerMachines(cluster.getMachines(), false, 
							stopTimeout, TimeUnit.MINUTES);
				}
				logger.log(Level.INFO, AgsadminLogCode.CLUSTER_STOP_SUCCEEDED.params(clusterName), new String[] { });
			}
		}
		catch (AdminException ae) {
			logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_STOP_FAILED.params(clusterName), ae);			
			throw ae;
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_STOP_FAILED.params(clusterName), e);
			throw new AdminException(AgsadminLogCode.CLUSTER_STOP_FAILED.params(clusterName), e);
		} finally {
			if (configStore != null) {
				configStore.releaseSiteLock();
			}
		}
	}
	
	/**
	 * Edit the protocol information of an existing cluster with the new 
	 * protocol information.
	 * 
	 * @param clusterName The key of the cluster.
	 * @param newProtocol The new protocol of the cluster.
	 * @throws AdminException if an error occurs while updating and
	 * publishing the cluster details.
	 */
	public void editProtocol(String clusterName, ClusterProtocol newProtocol) throws AdminException {
		Args.checkForNull(clusterName);
		try {
			Cluster cluster = getExistingCluster(clusterName);
			
			// A null protocol, or one equivalent to the current one, is a no-op with no restart.
			if (newProtocol != null &&
				!protocolsMatch(newProtocol, cluster.getProtocol())) {				
				// Validating against the current protocol lets the cluster keep a port or address
				// that only it uses.
				cluster.setProtocol(validate(newProtocol, cluster.getProtocol()));
				configStore.acquireClusterLock(clusterName, lockTimeoutMillis);
				configStore.putCluster(cluster);
				
				// The new protocol takes effect only through this stop and start.
				stopCluster(cluster.getClusterName());
				startCluster(cluster.getClusterName());		
				logger.log(Level.INFO, AgsadminLogCode.CLUSTER_PROT_EDIT_SUCCEEDED.params(clusterName), new String[] { });			
			}
		}
		catch (AdminException ae) {
			logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_PROT_EDIT_FAILED.params(clusterName), ae);			
			throw ae;
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_PROT_EDIT_FAILED.params(clusterName), e);
			throw new AdminException(AgsadminLogCode.CLUSTER_PROT_EDIT_FAILED.params(clusterName), e);
		}
		finally {
			if (configStore != null && clusterName != null) {
				configStore.releaseClusterLock(clusterName);
			}
		}
	}
	
	/**
	 * TCP protocols match on port, UDP multicast protocols on address and port. Types without a
	 * case never match, so validate checks them again.
	 */
	private boolean protocolsMatch(ClusterProtocol newProtocol, ClusterProtocol oldProtocol) {
		Args.checkForNull(newProtocol, oldProtocol);
		if( newProtocol.getType() != oldProtocol.getType())
			return false;
		switch(newProtocol.getType()) {
		case TCP:
			if (newProtocol.getTCPClusterPort() != oldProtocol.getTCPClusterPort())
				return false;
			break;
		case UDP_MULTICAST:
			if (!(newProtocol.getUDPMcastAddress().equals(oldProtocol.getUDPMcastAddress()) &&
					newProtocol.getUDPMcastPort() == oldProtocol.getUDPMcastPort()))
				return false;
			break;
		default:
			return false;
		}
		
		return true;
	}
	
	/**
	 * Delete an existing cluster from a Site by its key.
	 * 
	 * @param clusterName The key of the cluster.
	 * @throws AdminException if an error occurs while deleting the cluster.
	 */
	public void deleteCluster(String clusterName) throws AdminException {
		Args.checkForNull(clusterName);
		try {
			configStore.acquireClusterLock(clusterName, lockTimeoutMillis);
			Cluster cluster = getExistingCluster(clusterName);
			
			// removeServerMachines stops the machines and reinitializes the services
			removeServerMachines(cluster.getClusterName(), cluster.getMachines());	
			
			// remove the cluster references in the configured services
			SiteManager.getInstance().getServiceManager().removeClusterReferences(clusterName);			
			
			// The record is removed only after its machines are stopped and removed and service
			// references are cleared. The SOAP and REST caches are reset last so they rebuild from
			// the updated store.
			configStore.removeCluster(clusterName);
			SoapConfigManager.clearSoapCache();
			RestConfigManager.reinitializeRest();

			logger.log(Level.INFO, AgsadminLogCode.CLUSTER_DELETE_SUCCEEDED.params(clusterName), new String[] { });			
		}
		catch (AdminException ae) {
			logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_DELETE_FAILED.params(clusterName), ae);			
			throw ae;
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_DELETE_FAILED.params(clusterName), e);			
			throw new AdminException(AgsadminLogCode.CLUSTER_DELETE_FAILED.params(clusterName), e);
		}
		finally {
			if (configStore != null && clusterName != null) {
				configStore.releaseClusterLock(clusterName);
			}
		}		
	}
	
	/**
	 * Returns an unnamed cluster holding the machines of the Site that
	 * belong to no cluster.
	 * 
	 * @return The default cluster.
	 */
	public Cluster getDefaultCluster() throws AdminException {
		
		try {
			// The empty name marks this as the implicit cluster. It is built on each call and
			// never stored.
			Cluster defaultCluster = new Cluster("");
			HashSet<String> machineNames = new HashSet<String>();
			
			ServerMachine[] serverMachines = SiteManager.getInstance().
				getServerMachineManager().getAllServerMachines();
		
			for (ServerMachine m : serverMachines){
				machineNames.add(m.getMachineName());
			}
		
			HashSet<String> clustered = new HashSet<String>();
			for (Cluster cluster : getAllClusters()) {
				clustered.addAll(Arrays.asList(cluster.getMachines()));
			}
			
			// Collects registered machines that appear in no stored cluster.
			for (String nonClusteredMachine : machineNames){
				boolean found = false;
				for (String clusteredMachine : clustered)
				{
					if(nonClusteredMachine.equals(clusteredMachine))
					{
						found = true;
						break;
					}
				}
				if (!found){
					defaultCluster.addMachine(nonClusteredMachine);
				}
			}
			// The protocol comes from validate(null, null), so it is a fresh default-type protocol
			// checked against ports already in use.
			defaultCluster.setProtocol(validate(null, null));			
			return defaultCluster;
		}
		catch (AdminException ae) {
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_GET_DEFAULT_CLUSTER, ae);			
			throw ae;
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_GET_DEFAULT_CLUSTER, e);			
			throw new AdminException(AgsadminLogCode.FAILED_TO_GET_DEFAULT_CLUSTER, e);
		}
	}
	/**
	 * Returns a cluster given its key. If a cluster with the given key does 
	 * not exist returns null
	 * 
	 * @param clusterName The key of the cluster.
	 * @return The cluster object.
	 * @throws AdminException if an error occurs while getting the cluster
	 * details.
	 */
	public Cluster getCluster(String clusterName) throws AdminException {
		// Unlike getExistingCluster, an unknown name yields null rather than an exception.
		Args.checkForNull(clusterName);
		
		try {
			return configStore.getCluster(clusterName);
		}
		catch (AdminException ae) {
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION.params(clusterName), ae);			
			throw ae;
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION.params(clusterName), e);			
			throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION.params(clusterName), e);
		}
	}
	
	/**
	 * Returns all the existing clusters of a Site.
	 * 
	 * @return The existing clusters.
	 * @throws AdminException if an error occurs while getting the details of   
	 * the clusters.
	 */
	public Cluster[] getAllClusters() throws AdminException {		
		try {
			return configStore.getAllClusters();
		}
		catch (AdminException ae) {
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, ae);			
			throw ae;
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, e);			
			throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, e);
		}
	}

	/**
	 * Get cluster configuration for a machine in the Site.
	 * 
	 * @param machineName The key of the machine.
	 * @throws AdminException if an error occurs while getting cluster details.
	 */
	public Cluster getClusterForMachine(String machineName) throws AdminException {
		Args.checkForNull(machineName);
		try {
			return configStore.getClusterForMachine(machineName);
		}
		catch (AdminException ae) {
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION.params(machineName), ae);
			throw ae;
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION.params(machineName), e);
			throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATION.params(machineName),e);
		}
	}

	/**
	 * Add machines to a cluster.  The cluster must already exists and 
	 * the specified machines must not be part of any cluster.  If the machines 
	 * are a combination of unreachable and reachable, the reachable ones will
	 * be successfully added to the cluster.  The unreachable ones though will
	 * not be part of any cluster.	 
	 * This is an asynchronous implementation of the method.
	 * 
	 * @param clusterKey The Key of the cluster to which the machines are to
	 * be added.
	 * @param machineKeys List of Machine keys that need to be added to the 
	 * cluster.
	 * @return The result of submitting the asynchronous job.
	 * @throws AdminException if an error occurs while submitting the job.
	 */
	public String addServerMachinesAsync(String clusterKey, String[] machineKeys) throws AdminException {
		try {
			AsyncJobsManager jobManager = SiteManager.getInstance().getAsyncJobsManager();
			// The method is looked up by name with the exact signature (String, String[]).
			// getMethod finds only public methods, so renaming or changing that signature fails
			// here at run time.
			return jobManager.submitOperation(
				stringTable[8], this,
				this.getClass().getMethod(stringTable[9], new Class [] { String.class, String[].class }),
				clusterKey, machineKeys);			
		}
		catch (AdminException ae) {
			logger.log(Level.SEVERE, AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED.params(clusterKey), new String[] { });			
			throw ae;
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED.params(clusterKey), e);			
			throw new AdminException(AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED.params(clusterKey), e);
		}
	}
	
	/**
	 * Add machines to a cluster.  The cluster must already exists and 
	 * the specified machines must not be part of any cluster.  If the machines 
	 * are a combination of unreachable and reachable, the reachable ones will
	 * be successfully added to the cluster.  The unreachable ones though will
	 * not be part of any cluster.
	 * This is a synchronous implementation of addServerMachinesAsync().
	 * @param clusterKey The Key of the cluster to which the machines are to
	 * be added.
	 * @param machineKeys List of Machine keys that need to be added to the
	 * cluster.
	 * @throws AdminException if an error occurs while adding the machines to a cluster, or
	 * if not all the machines are reachable.
	 */
	public synchronized void addServerMachines(String clusterKey, String[] machineKeys) throws AdminException {
		// Defaults to checking services. Both public wrappers serialize on this instance, while
		// the three-argument overload relies only on the cluster lock.
		addServerMachines(clusterKey, machineKeys, true); //checkServices=true
	}
	
	public synchronized void addServerMachinesEx(String clusterKey, String[] machineKeys, boolean checkServices) throws AdminException {
		addServerMachines(clusterKey, machineKeys, checkServices);
	}

	/**
	 * Add machines to a cluster.  The cluster must already exists and 
	 * the specified machines must not be part of any cluster.  If the machines 
	 * are a combination of unreachable and reachable, the reachable ones will
	 * be successfully added to the cluster.  The unreachable ones though will
	 * not be part of any cluster.
	 * 
	 * @param clusterKey The Key of the cluster to which the machines are to
	 * be added.
	 * @param machineKeys List of Machine keys that need to be added to the
	 * cluster.
	 * @throws AdminException if an error occurs while adding the machines to a cluster, or
	 * if not all the machines are reachable.
	 */	
	@WritesAsyncMessages public void addServerMachines(String clusterKey, String[] machineKeys, boolean checkServices) 
	throws AdminException {
		Args.checkForNull(clusterKey, machineKeys);		
		
		Cluster cluster = null;
		try {
			// An empty list returns before any lock is taken or async progress is written.
			if (machineKeys.length == 0){
				return;
			}
			
			//the total number of steps this operation will perform
			if(AsyncJobsManager.isJobAsync()) {
				// The job is reported as two steps: validating the machines, then starting them.
				if(!AsyncJobsManager.isJobCancelled(true)) {
					AsyncJobsManager.writeAsyncJobTotalStepCount(2);
					//the first step validates the machines
					AsyncJobsManager.incrementAsyncJobStepCount();
				}
			}			
			configStore.acquireClusterLock(clusterKey, lockTimeoutMillis);
			// This working copy receives the reachable machines.
			Cluster existingCluster = getExistingCluster(clusterKey);
			// unmodified copy, stored back if adding the machines fails
			cluster = getExistingCluster(clusterKey);
			
			ServerMachineManager serverMachineManager = SiteManager.getInstance().getServerMachineManager();
			String errorMachines = "";
			int errorMachineCount = 0;			
			List<String> unclusteredMachineKeys = new ArrayList<String>();
			
			//first filter out unreachable machines			
			for (String machineKey : machineKeys) {
				
				//report progress on an async job
				if(AsyncJobsManager.isJobAsync()) {
					if (!AsyncJobsManager.isJobCancelled(true)) {
						AsyncJobsManager.writeAsyncJobMessage(AgsadminLogCode.MC_VAL_ASYNC_MSG.params(machineKey).message());
					}
				}
				
				//ignore if already part of that cluster
			    if (existingCluster.hasMachine(machineKey))
			    	continue;
			    
			    //a machine that is part of another cluster cannot be added
			    Cluster otherCluster = getClusterForMachine(machineKey);
			    // A machine in another cluster, or an unregistered one, aborts the whole call.
			    // Nothing gathered so far has been stored, and the catch writes back the
			    // unmodified copy.
			    if (otherCluster != null) {
			    	throw new AdminException(AgsadminLogCode.MACHINE_IN_EXISTING_CLUSTER.params(machineKey).message());
			    }
				
				ServerMachine sm = serverMachineManager.getServerMachine(machineKey);
				if (sm == null) {
					throw new AdminException(AgsadminLogCode.UNREGISTERED_MACHINE.params(machineKey).message());
				}
				
				// Only machines whose admin endpoint answers are added. Unreachable ones are only
				// gathered into the error message.
				if (serverMachineManager.isAdminReachable(sm)) {
					existingCluster.addMachine(sm.getMachineName());
					unclusteredMachineKeys.add(sm.getMachineName());
				}
				else{
					// Messages are concatenated, so the final exception lists every unreachable
					// machine.
					errorMachines += AgsadminLogCode.UNREADABLE_MACHINE.params(machineKey).message();
					errorMachineCount += 1;
				}				
			}
					
			//All the machines could be unreachable.
			if (unclusteredMachineKeys.size() == 0) { 
				// When every given machine was already a member, the call returns quietly without
				// storing or starting anything.
				if (errorMachineCount > 0)
					throw new AdminException(errorMachines); 
				return;
			}
			
			//save the cluster with the reachable machines added
			if (errorMachineCount < machineKeys.length) {
				// The reachable machines are stored before their managers start. One machine is
				// started without a timeout, several as a batch bounded by startTimeout.
				configStore.putCluster(existingCluster);	
			}
			
			//report progress on an async job
			if(AsyncJobsManager.isJobAsync()) {
				if (!AsyncJobsManager.isJobCancelled(true)) {
					AsyncJobsManager.incrementAsyncJobStepCount();
				}
			}
			//start managers on the reachable machines
			if (unclusteredMachineKeys.size() == 1)
				serverMachineManager.startServerMachine(unclusteredMachineKeys.get(0), checkServices);
			else 
				serverMachineManager.startServerMachines(unclusteredMachineKeys.toArray(new String[0]), checkServices, startTimeout, TimeUnit.MINUTES);
				
			
			//if there were error machines, then throw an exception for the machines that could not be added.
			if (errorMachineCount > 0) {
				// Clearing the copy keeps the catch below from writing back the cluster without
				// the reachable machines, which are already stored and started.
				cluster = null; // the reachable machines stay in the saved cluster
				throw new AdminException(errorMachines);
			}
			
			//reinitialize the services.
			SoapConfigManager.clearSoapCache();
			//reinitialize REST services
			RestConfigManager.reinitializeRest();
			logger.log(Level.INFO, AgsadminLogCode.MACHINES_ADDED_TO_CLUSTER
					.params(clusterKey), new String[] { });
		} 
		catch (AdminException ae) {
			// On failure the unmodified copy is written back, which undoes a stored addition when
			// starting the machines fails.
			if ( cluster != null)
				configStore.putCluster(cluster);
			logger.log(Level.SEVERE, AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED.params(clusterKey), new String[] { });			
			throw ae;
		} catch (Exception e) {	
			if ( cluster != null)
				configStore.putCluster(cluster);
			
			// A cancelled async job arrives here as AsyncJobCancelledException. The job is marked
			// CANCELLING before the wrapped exception is thrown.
			if(e instanceof AsyncJobCancelledException) {
				AsyncJobsManager.setAsyncJobStatus(AsyncJobStatus.CANCELLING);
			}
			logger.log(Level.SEVERE, AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED.params(clusterKey), e);	
			throw new AdminException(AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED.params(clusterKey), e);
		}
		finally {
			if (configStore != null && clusterKey != null) {
				configStore.releaseClusterLock(clusterKey);
			}
		}				
	}
	
	/**
	 * Remove machines from a given cluster.
	 * Note: Removal of a machine from a cluster stops that machine.
	 * 
	 * @param clusterKey The Key of the cluster.
	 * @param machineKeys The list of machine keys.
	 * @throws AdminException if an error occurs while removing the machine
	 * from the cluster.
	 */
	public synchronized void removeServerMachines(String clusterKey, 
			String[] machineKeys) throws AdminException {
		Args.checkForNull(clusterKey, machineKeys);
				
		Cluster cluster = null;	
		try {
			// An empty list returns before the lock is taken.
			if (machineKeys.length == 0)
				return;
			configStore.acquireClusterLock(clusterKey, lockTimeoutMillis);
			cluster = getExistingCluster(clusterKey);
			
			ServerMachineManager serverMachineManager = 
				SiteManager.getInstance().getServerMachineManager();
			
			List<String> clusterMachineKeys = new ArrayList<String>();
			
			for (String machineKey : machineKeys) {
				boolean isMemberOfCluster = false;
				
				//check if the machines to be removed are local to the cluster
				for (String key : cluster.getMachines()) {
					if (key.equals(machineKey)) {
						isMemberOfCluster = true;
					}
				}
			
				//Error out since there is at least one node that is not part of the cluster.
				if (!isMemberOfCluster) { 
					// Any non-member aborts the call before putCluster, so no removal is stored.
					// Earlier removals exist only on this in-memory object.
					throw new AdminException(
							AgsadminLogCode.SERVER_MACHINE_NONLOCAL.params(machineKey, clusterKey).message());
				}
				
				cluster.removeMachine(machineKey);
				clusterMachineKeys.add(machineKey);
			}

			// Membership is stored before the machines are stopped, so a failed stop leaves them
			// already out of the stored cluster.
			configStore.putCluster(cluster);			
			//stop the machines.
			if (clusterMachineKeys.size() == 1)
				serverMachineManager.stopServerMachine(clusterMachineKeys.get(0), true);
			else 				
				serverMachineManager.stopServerMachines(clusterMachineKeys.toArray(new String[0]), true,
						stopTimeout, TimeUnit.MINUTES);
			SoapConfigManager.clearSoapCache();
			//reinitialize REST services
			RestConfigManager.reinitializeRest();									
		} 
		catch (AdminException ae) {
			logger.log(Level.SEVERE, AgsadminLogCode.REMOVING_MACHINE_FROM_CLUSTER_FAILED.params(clusterKey), ae);			
			throw ae;
		} catch (Exception e) {
			logger.log(Level.SEVERE, AgsadminLogCode.REMOVING_MACHINE_FROM_CLUSTER_FAILED.params(clusterKey), e);
			throw new AdminException(AgsadminLogCode.REMOVING_MACHINE_FROM_CLUSTER_FAILED.params(clusterKey), e);
		} 
		finally {
			if (configStore != null && clusterKey != null) {
				configStore.releaseClusterLock(clusterKey);
			}
		}			
	}

	/**
	 * Returns a map containing the Admin provided lookup context properties
	 * for each configured cluster. These properties can be used by clients
	 * to create a directory context to resolve a deployed EJB.
	 * 
	 * @return Map containing a set of properties for each cluster (keys are
	 * cluster keys and values are lookup context properties objects).
	 */
	public Map<String, Properties> getClusterLookupInfos() throws AdminException {
		try {
			ServerMachineManager serverMachineManager =
				SiteManager.getInstance().getServerMachineManager();
			AppServer appServer = AppServer.getInstance();
			
			Map<String, Properties> retVal = new HashMap<String, Properties>();
			
			// One entry per cluster, keyed by cluster name, with the configs of its member
			// machines.
			for (Cluster cluster : configStore.getAllClusters()) {
				String[] machineIDs = cluster.getMachines();
				
				ArrayList<ServerMachineConfig> sms = new ArrayList<ServerMachineConfig>();
				
				for (String machineID : machineIDs)
					sms.add(serverMachineManager.getServerMachineConfig(machineID));
				
				Properties props = appServer.getEJBLookupProperties(cluster, sms);
				retVal.put(cluster.getClusterName(), props);
			}
	
			return retVal;
		} catch (AdminException ae) {
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_LOOKUP_INFO, ae);			
			throw ae;
		} catch (Exception e) {
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_LOOKUP_INFO, e);			
			throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_LOOKUP_INFO, e);
		}
	}	
	/**
	 * Updates the protocol on the local machine. Users need to ensure that 
	 * the cluster is stopped before calling this method.
	 * 
	 * @param cluster The cluster containing the protocol information.
	 * @throws AdminException
	 */
	public void applyClusterProtocolLocal(Cluster cluster) 
		throws AdminException {
		Args.checkForNull(cluster, cluster.getProtocol());
		String localFQdn = null;
		try {
			localFQdn = AGSIPUtil.getFQLocalHost();
			String[] machines = cluster.getMachines();
			
			ArrayList<ServerMachineConfig> sMC = 
					new ArrayList<ServerMachineConfig>();
				// Machines with no stored config are dropped from their cluster record and left
				// out of the join.
				for (int i = 0; i < machines.length; i++) {
					ServerMachineConfig sMCTemp = 
						configStore.getServerMachineConfig(machines[i]);
					if (sMCTemp == null){
						// drop references to machines that are no longer registered
						removeServerMachineReference(machines[i]);
						continue;
					}
					sMC.add(sMCTemp);
				}
			
			// Acquire lock on the machine
			configStore.acquireServerMachineLock(localFQdn, lockTimeoutMillis);
			
			// Runs while holding the lock on the local machine, keyed by its fully qualified host
			// name.
			AppServer.getInstance().joinCluster(cluster, 
				sMC.toArray(new ServerMachineConfig[0]), clusterAuthKey, 
				sitePassword);
			
		} catch (AdminException ae) {
			logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_PROTOCOL_APPLY_FAILED.params(cluster.getClusterName()), ae);			
			throw ae;
		} catch (Exception e) {
			logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_PROTOCOL_APPLY_FAILED.params(cluster.getClusterName()), e);			
			throw new AdminException(AgsadminLogCode.CLUSTER_PROTOCOL_APPLY_FAILED.params(cluster.getClusterName()), e);
		} finally {
			// Released only if the host name was resolved, since no lock was taken otherwise.
			if (configStore != null && localFQdn != null) {
				configStore.releaseServerMachineLock(localFQdn);
			}			
		}
	}
	
	/**
	 * Removes a machine from the cluster it belongs to, if any. No cluster
	 * lock is acquired here.
	 * @param machineKey
	 * @throws AdminException
	 */
	public void removeServerMachineReference(String machineKey)
	throws AdminException {
		Args.checkForNull(machineKey);
		try {
			Cluster cluster = getClusterForMachine(machineKey);
			// A machine in no cluster is ignored.
			if (cluster == null) return;
			cluster.removeMachine(machineKey);
			configStore.putCluster(cluster);
			logger.log(Level.INFO, AgsadminLogCode.MACHINE_REMOVED_FROM_CLUSTER.params(machineKey), new String[] { });			
		}
		catch (AdminException ae) {
			logger.log(Level.SEVERE, AgsadminLogCode.REMOVING_MACHINE_FROM_CLUSTER_FAILED.params(machineKey), ae);			
			throw ae;
		}
		catch (Exception e) {
			LogCode errorLogCode = AgsadminLogCode.REMOVING_MACHINE_FROM_CLUSTER_FAILED.params(machineKey);
			logger.log(Level.SEVERE, errorLogCode, e);			
			throw new AdminException(errorLogCode, e);
		}
	}

	/* (non-Javadoc)
	 * @see com.esri.arcgis.discovery.admin.ResourceManager#refresh()
	 */
	@Override
	public void refresh() throws AdminException {
		try {
			for (Cluster cluster : configStore.getAllClusters()) {				
				// overwrite=false skips the duplicate-name and other-cluster checks and keeps the
				// stored protocol. Every stored cluster is still saved again and restarted.
				registerCluster(cluster, false);
			}			
		}
		catch (AdminException ae) {
			logger.debug(ae.getLocalizedMessage());
			throw ae;
		}
		catch (Exception e) {
			logger.debug(e.getLocalizedMessage());
		    throw new AdminException(e);
		}
	}

	/**
	 * overwrite=true is the create path: the name must be new, every machine must be registered
	 * and in no other cluster, and a protocol is validated or assigned. Plain Exceptions are
	 * wrapped in AdminException.
	 */
	private void registerCluster(Cluster cluster, boolean overwrite) throws Exception {
		
		Args.checkForNull(cluster);
		
		try {
			// Don't overwrite
			if (overwrite && configStore.existsCluster(cluster.getClusterName())) {
				String errorMsg = 
					AgsadminLogCode.CLUSTER_ALREADY_EXISTS.params(cluster.getClusterName()).message(); 
				logger.log(Level.SEVERE, AgsadminLogCode.CLUSTER_ALREADY_EXISTS.params(cluster.getClusterName()), new String[] { });			
				throw new Exception(errorMsg);
			}
			// Lock the cluster while its machines are validated and stored
			configStore.acquireClusterLock(cluster.getClusterName(), lockTimeoutMillis);
			
			ServerMachineManager serverMachineManager = 
				SiteManager.getInstance().getServerMachineManager();
			
			// Validate machine membership
			for (String machineID : cluster.getMachines()) {
				// Verify that all machines exist first
				ServerMachine sM = 
					serverMachineManager.getServerMachine(machineID);
				if (sM == null) {
					String errorMsg = 
						AgsadminLogCode.UNREGISTERED_MACHINE_ADDED.params(machineID).message();
					logger.debug(errorMsg);
					throw new Exception(errorMsg);
				} else {
					// Only the create path rejects machines in another cluster. On refresh, stored
					// membership is taken as given.
					if (overwrite){
						if (null != getClusterForMachine(machineID)){
							String errorMsg = 
								AgsadminLogCode.MACHINE_IN_EXISTING_CLUSTER.params(machineID).message();
							logger.debug(errorMsg);
							throw new Exception(errorMsg);
						}
					}					
				}				
			}
			
			ClusterProtocol clusterProtocol = null;
			if (overwrite)
				clusterProtocol = validate(cluster.getProtocol(), null);
			else
				clusterProtocol = cluster.getProtocol();
			cluster.setProtocol(clusterProtocol);
			// Stored before starting, because startCluster reads the cluster back from the store.
			configStore.putCluster(cluster);
			
			//start the cluster
			startCluster(cluster.getClusterName());			
			
			//reset connector
			SoapConfigManager.clearSoapCache();
			
			//reset REST services
			RestConfigManager.reinitializeRest();
		}
		catch (AdminException ae) {
			throw ae;
		}
		catch (Exception e) {
			throw new AdminException(e);
		}
		finally {
			// The lock is released even when validation fails after it was acquired.
			if (configStore != null && cluster.getClusterName() != null) {
				configStore.releaseClusterLock(cluster.getClusterName());
			}
		}
		
	}
	
	/**
	 * Applies a cluster protocol to one machine: locally for this host, otherwise through that
	 * machine's admin client using the shared token.
	 */
	private class ProtocolApplyTask implements Callable<Void> {
		private String machineName = null;
		private Cluster cluster = null;
		private String adminToken = null;

		public ProtocolApplyTask(String machineName, Cluster cluster, String adminToken){
			Args.checkForNull(machineName, cluster, adminToken);
			this.machineName = machineName;
			this.cluster = cluster;
			this.adminToken = adminToken;
		}

		@Override
		public Void call() throws Exception {
			try {
				// The local machine applies the protocol directly,
				// remote machines through their admin client
				if (IPUtil.isLocalHost(machineName)){
					applyClusterProtocolLocal(cluster);
					return null;
				}
				
				ServerMachineManager serverMachineManager = 
					SiteManager.getInstance().getServerMachineManager();
				ServerMachine serverMachine = serverMachineManager.getServerMachine(machineName);
				
				if (serverMachine == null) {
					throw new AdminException(
						AgsadminLogCode.MACHINE_UNREGISTERED_WITH_SITE.params(machineName).message());
				}
				
				AdminClient adminClient = 
					new AdminClient(serverMachine.getAdminURL(), adminToken);
				
				try {
					adminClient.applyClusterProtocolLocal(cluster);
				} catch(AdminClientException ae) {
					try{
						// An I/O failure flags the machine for synchronization and logs a warning,
						// but the exception is still rethrown. applyProtocolToMachines then
						// tolerates it.
						if(ExceptionUtil.contains(ae, IOException.class)) {
							//flag the machine for synchronization, and log a warning
							serverMachineManager.setSynchronizeFlag(true, serverMachine.getMachineName());
							logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.params(serverMachine.getMachineName()), new String[] {});
						}
					}
					catch(AdminClientException ace) {
						throw ace;
					}
					throw ae;
				}
			}
			catch(AdminClientException ace) {
				throw ace;
			}
			return null;
		}
	}

	
	/**
	 * A null machine list means every machine of the cluster. An empty list does nothing and
	 * generates no token.
	 */
	private void applyProtocolToMachines(Cluster cluster, String[] machineNames)
		throws Exception {
		
		if (machineNames == null){
			machineNames = cluster.getMachines();			
		}
		try {
			if (machineNames.length == 0) return;
		
			// Generate an admin token for the remote calls.
			String adminToken =
				AdminTokenUtil.generateAdminToken(configStore);
			List<Callable<Void>> applyTasks = new ArrayList<Callable<Void>>();
			
			for (String machineName : machineNames) {
				applyTasks.add(new ProtocolApplyTask(machineName, cluster, adminToken));				
			}
			
			// One timeout of startTimeout minutes is passed to CallableUtil for the whole batch.
			List<Future<Void>> results = CallableUtil
					.execute(applyTasks, startTimeout, TimeUnit.MINUTES);

			// failures caused by unreachable machines are tolerated
			for (Future<Void> r : results) {
				try {
					r.get();
				} catch (Exception e) {
					// Only failures without an IOException in their cause chain fail the call.
					// Unreachable machines are skipped, relying on the synchronize flag.
					if (!ExceptionUtil.contains(e, IOException.class))
						throw new AdminException(AgsadminLogCode.APPLY_PROTOCOL_FAIL.message(), e);
				}
			}
		}
		catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Returns the protocol to use. A new protocol equal to the old one is kept as-is, a null one
	 * falls back to the old one or a new default, and anything else is checked against the ports
	 * and addresses already used by the Site's machines and clusters. A port or address in use is
	 * allowed only when it is the old protocol's own.
	 */
	public ClusterProtocol validate(ClusterProtocol newProtocol, ClusterProtocol oldProtocol) 
	throws Exception {
		try {
			// An unchanged protocol is accepted without checking, even though its own port shows
			// as in use.
			if (newProtocol != null && oldProtocol != null && protocolsMatch(newProtocol, oldProtocol))
				return newProtocol;		
			else if (newProtocol == null) {
				if (oldProtocol != null)
					return oldProtocol;
				newProtocol = new ClusterProtocol(DEFAULT_PROTOCOL_TYPE);
				//fall through to validation
			}
				
			//collect the ports and addresses already in use
			Set<Integer> ports = new HashSet<Integer>();
			Set<String> addrs = new HashSet<String>(); 			
			collectUsedPorts(ports, addrs);
			Integer[] usedPorts = ports.toArray(new Integer[0]); 
			Arrays.sort(usedPorts);  
	
			//default beginning port value
			int freePort = 4000;
			// The first candidate port is one above the highest port in use, e.g. used {4000,
			// 8080} gives 8081. With nothing in use it is 4000.
			if (usedPorts.length != 0) 
				freePort = usedPorts[usedPorts.length - 1] + 1;		
	
			//validate based on the given protocol type
			switch(newProtocol.getType()) {
			case TCP:
				//select a tcp port, if none specified
				if (newProtocol.getTCPClusterPort() == -1) {
					// -1 means no port was requested, so the first candidate is assigned without a
					// further check.
					newProtocol.setTCPClusterPort(freePort);
					return newProtocol;
				}					
				
				// An unused port is accepted as given, without a range check.
				if (!ports.contains(newProtocol.getTCPClusterPort()))
					return newProtocol;
	
				//a port in use is accepted only when it is the current port of the cluster
				if (oldProtocol != null && 
					oldProtocol.getTCPClusterPort() == newProtocol.getTCPClusterPort())
					return newProtocol;
				throw new Exception(AgsadminLogCode.TCP_PORT_IN_USE.params(newProtocol.getTCPClusterPort()).message());					
			case UDP_MULTICAST:
				//test the port
				if (newProtocol.getUDPMcastPort() != -1 &&
					ports.contains(newProtocol.getUDPMcastPort())) {
					
					// Reuse is allowed only when the old protocol already had this port or
					// address.
					if (oldProtocol == null || 
						oldProtocol.getUDPMcastPort() != newProtocol.getUDPMcastPort())
						throw new Exception(AgsadminLogCode.UDP_PORT_IN_USE.params(newProtocol.getUDPMcastPort()).message());					
				}

				//test the address
				if (newProtocol.getUDPMcastAddress() != null &&
					addrs.contains(newProtocol.getUDPMcastAddress())) {
					
					if (oldProtocol == null ||
						!oldProtocol.getUDPMcastAddress().equalsIgnoreCase(newProtocol.getUDPMcastAddress()))
						throw new Exception(AgsadminLogCode.UDP_ADDR_IN_USE.params(newProtocol.getUDPMcastAddress()).message());
				}			
	
				//check both port and address
				if (newProtocol.getUDPMcastPort() != -1 && 
					newProtocol.getUDPMcastAddress() != null) {
	
					// With both values given, the pair is also probed with IPUtil before being
					// accepted.
					if (!IPUtil.isMulticastIPInUse(newProtocol.getUDPMcastAddress(), newProtocol.getUDPMcastPort())) {					
						return newProtocol;
					} else {
						throw new Exception(AgsadminLogCode.MCAST_ADDR_PORT_IN_USE.message());
					}													
				}
				
				//find an unused IP-port combination
				String startIP = stringTable[2];
				// If either the port or the address was left unset, the search here replaces both.
				// Addresses already used by clusters are skipped first.
				while (addrs.contains(startIP)) {
					startIP = IPUtil.getNextIP(startIP, stringTable[1]);
				}

				// Ports run from the first candidate up to 65535. A candidate above 65535 means
				// the loop never runs.
				for (int i = freePort; i <= 65535; i++) {					
					if (!IPUtil.isMulticastIPInUse(startIP, i)) {
						newProtocol.setUDPMcastAddress(startIP);
						newProtocol.setUDPMcastPort(i);
						return newProtocol;
					}
				} 
				// Reaching here means no free combination was found, which ends in
				// VALID_PROTOCOL_NOT_FOUND.
				break;
			}
			throw new Exception(AgsadminLogCode.VALID_PROTOCOL_NOT_FOUND.message());
		}
		catch (Exception e) {
			throw e;
		}		
	}

	/**
	 * Fills the sets with every port of every registered machine, plus each cluster's TCP port or
	 * multicast port and address.
	 */
	private void collectUsedPorts(Set<Integer> ports, Set<String> addrs)
	throws Exception {
		Args.checkForNull(ports, addrs);
		
		//consider ports allocated to the machines registered with the site
		for (ServerMachine sm: configStore.getAllServerMachines()) {
			ports.addAll(configStore.getServerMachineConfig(sm.getMachineName()).getAllPorts().values());
		}
		
		//consider ports allocated to the registered clusters
		for (Cluster c : configStore.getAllClusters())  {			
			// Protocol types without a case add nothing.
			ClusterProtocol cp = c.getProtocol();
			//Either TCP or a multicast address and port pair
			switch(cp.getType()) {
			case TCP:
				ports.add(cp.getTCPClusterPort());
				break;
			case UDP_MULTICAST:
				ports.add(cp.getUDPMcastPort());			
				addrs.add(cp.getUDPMcastAddress());
				break;
			}
		} 		
	}

	/**
	 * Throws CLUSTER_DOES_NOT_EXIST instead of returning null. It neither logs nor locks.
	 */
	private Cluster getExistingCluster(String clusterName) throws AdminException {
		Cluster cluster = configStore.getCluster(clusterName);
		if (cluster == null) {
			throw new AdminException(AgsadminLogCode.CLUSTER_DOES_NOT_EXIST.params(clusterName).message());				
		}
		return cluster;
	}

	private static final String[] stringTable;

	static 
	{
		String[] table = new String[10];
		// Entries are referenced by position from the fields and methods above, so inserting or
		// reordering entries changes which value each use receives.
		String[] encoded = {
			"`{@5\032hjY7\003qmR1\035{pG9\012", "\026\015?Z}\021\013(Fz\021\0204Az", "\026\015?Z~\012\017(E", "i\177E<\006j{Y'\033elR+\033msC;\032p", "hqE?\020s\177O \020pwK1\000qj",
			"i\177E<\006j{Y'\033knY \006i{I!\033", "@[`\025:HJ", "enV+\034alP1\035{\177B9\006jaS'\012v", "EZb9.GVo\032*Wji7#QMr\021=", "EZb'*VHc\006\002E]n\035!AM" };
	
		// each entry is decoded by XOR-ing its characters with a repeating five-value key
		for (int index = 0; index < encoded.length; index++)
		{
			char[] chars = encoded[index].toCharArray();
			int pos = 0;
			do
			{
				int key;
				switch (pos % 5)
				{
				case 0:
					key = 36;
					break;
				case 1:
					key = 62;
					break;
				case 2:
					key = 6;
					break;
				case 3:
					key = 116;
					break;
				default:
					key = 79;
					break;
				}
				chars[pos] = (char)(chars[pos] ^ key);
				pos++;
			} while (pos < chars.length);
			// Each entry is decoded once, at class initialization, and interned, before any
			// instance field initializer reads the table.
			table[index] = (new String(chars)).intern();
		}
		stringTable = table;
	}
}
