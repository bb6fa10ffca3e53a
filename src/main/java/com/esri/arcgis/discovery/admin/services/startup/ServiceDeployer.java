/*
 * Deploys one service to one server machine as a Callable and tracks its startup through
 * per-instance startup reports in the config store. The constructor reads the service's minimum
 * instances per node, which sets how many reports are expected. call activates the reports, runs
 * deployService, and, when asked to wait, polls once a second until the service is seen as
 * started. The startup state and message set when call fails are later used by getReports to fill
 * in reports that never arrived.
 */
package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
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
import java.util.List;
import java.util.concurrent.Callable;

public class ServiceDeployer implements Callable<Void>{
	private static final String RESOURCE_ALREADY_STARTED  = "The service is already started on this machine.";
	// admin property key passed to the app server when checking a given machine
	private static final String MACHINE_CHECK_PROPERTY    = "APP_SERVER_ADMIN_USER";
	private static final String ERROR_STARTING_SERVICE    = "Error starting service";
	// admin property key passed to the app server when checking the local machine
	private static final String LOCAL_CHECK_PROPERTY      = "APP_SERVER_ADMIN_USER";
	private static final String EMPTY_STRING              = "";

	private FQServiceName fqServiceName                = null;
	private String folderName                          = null; 
	private String serviceName                         = null; 
	private String serviceType                         = null; 
	private ServerMachine machine                      = null;
	private String machineName                         = null;
	private int minInstances                           = 0;
	private ConfigStore configStore                    = null;
	private Logger logger                              = null;		             
	/**
	 * Starts as TIMEOUT and changes only in call's error handling, so after a normal run any
	 * padded reports still say TIMEOUT.
	 */
	private ServiceStartupState startupState           = ServiceStartupState.TIMEOUT;
	private String statusMessage                       = EMPTY_STRING;
	private boolean waitTillStarted                    = false;
	private ArrayList<ServiceStartupReport> reports    = new ArrayList<ServiceStartupReport>();

	public ServiceDeployer(FQServiceName fqsn, ServerMachine machine, boolean doWaitTillStarted) throws Exception{
		Args.checkForNull(new Object[]{fqsn});
		logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
				PathFinder.getEtcDir(false),
				PathFinder.getDefaultStatsDir());
		fqServiceName = fqsn;
		this.machine  = machine;
		folderName    = fqsn.getFolderName();
		serviceName   = fqsn.getServiceName();
		serviceType   = fqsn.getServiceType();
		machineName   = machine.getMachineName();
		waitTillStarted = doWaitTillStarted;
		configStore = ConfigStoreFactory.getConfigStore();
		Service service = configStore.getService(folderName, serviceName, serviceType);
		// The expected report count; zero selects the app-server check in call when the machine is
		// the local host.
		minInstances = service.getMinInstancesPerNode();
	}

	@Override
	public Void call() throws Exception {
		try{
			// Reports must be active before deploying, because deployService may write reports
			// into the store right away.
			configStore.activateServiceStartupReports(folderName, serviceName, serviceType, machineName, minInstances);
			deployService(fqServiceName, machine, true);
			if(waitTillStarted){
				// if we are on the machine that
				// hosts the service then check
				// with the app server instead of
				// checks in the config store
				if(minInstances==0 && machineName.equals(AGSIPUtil.getFQLocalHost())){
					String adminName   	 	= AdminProperties.get(LOCAL_CHECK_PROPERTY);
					String password      	= configStore.getSitePassword();
					AppServer appServer  	= AppServer.getInstance();
					// There is no upper bound on this loop; it ends only on a non-negative result,
					// an exception, or interruption of the thread.
					while(true){
						int serviceExists = appServer.isServiceStarted(folderName, serviceName, serviceType, adminName, password);
						if(serviceExists >= 0) break;
						Thread.sleep(1000);
					}
				}else{
					while (true){
						int numReports = configStore.getNumberOfReports(folderName, serviceName, serviceType, machineName);
						// Waits for an exact match, so with minInstances 2 the loop keeps sleeping
						// at 0 or 1 reports and stops at 2.
						if(numReports == minInstances) break; 
						Thread.sleep(1000);
					}
				}
			}
		}
		catch(final Exception e){
			// Interruption is treated as a timeout: the state is recorded for getReports and the
			// interruption is rethrown to the caller.
			if(ExceptionUtil.isInterruptedException(e)){
				startupState  = ServiceStartupState.TIMEOUT;
				statusMessage = AgsadminLogCode.SERVICE_STARTUP_TIMEOUT.message();
				throw ExceptionUtil.getInterruptedException(e);
			}
			// An I/O failure marks the machine for synchronization and reports FAILED, but returns
			// normally and leaves the reports active.
			if(ExceptionUtil.contains(e, IOException.class)){
				SiteManager.getInstance().getServerMachineManager().setSynchronizeFlag(true, machineName);
				statusMessage = AgsadminLogCode.SERVICE_STARTUP_FAILED.params(machineName).message();
				startupState  = ServiceStartupState.FAILED;
				return null;
			}

			// Only for other errors are the reports deactivated, after which getReports returns
			// whatever it already collected.
			cleanUp();		// deactivate the startup reports in the config store
			logger.debug(ERROR_STARTING_SERVICE);
			throw new AdminException(e);
		}						 
		return null;
	}

	/**
	 * Returns the reports for the service if they exist.
	 * If reports are missing then generate reports
	 * carrying the current startup state and message
	 * @return the startup reports of the service on the machine
	 * @throws Exception
	 */
	public List<ServiceStartupReport> getReports() throws Exception{
		// Reports are loaded once and cached; later calls return the same list even if the store
		// changes.
		if(reports.size() == 0 &&
				configStore.isServiceStartupReportsActive(folderName, serviceName, serviceType, machineName)){
			ServiceStartupReport[] responses = configStore.getAllServiceStartupReports(
					folderName, serviceName, serviceType, machineName);
			if(responses != null)
				reports.addAll(Arrays.asList(responses));
			// create a report for those instances for which
			// no reports are retrieved due to some error
			while(reports.size() < minInstances){
				// Padding example: with minInstances 3 and one stored report, two reports are
				// added carrying the current state and message.
				ServiceStartupReport report = new ServiceStartupReport(fqServiceName, machineName);
				report.putState(startupState);
				report.putMessage(statusMessage);
				reports.add(report);
			}
		}
		return reports;
	}

	public void cleanUp() throws Exception{
		configStore.deactivateServiceStartupReports(folderName, serviceName, serviceType, machineName);
	}

	/**
	 * Checks whether the service is already running on the machine before deploying, then deploys
	 * locally or through the machine's admin URL.
	 */
	public void deployService(FQServiceName fqsn, ServerMachine machine, boolean forceDeploy) throws Exception {
		List<FQServiceName> fqsnPassed = new ArrayList<FQServiceName>();
		fqsnPassed.add(fqsn);

		String machineName 		= machine.getMachineName();


		AppServer appServer = AppServer.getInstance();
		// The check uses the folder, name and type held in the fields rather than those of the
		// fqsn argument.
		ServerMachineConfig machineConfig = SiteManager.getInstance().getServerMachineManager().getServerMachineConfig(machineName);
		// this checks if the service is already
		// started by the SOM on the given machine
		int count = appServer.isServiceStartedOnMachine(folderName, 
				serviceName, 
				serviceType, 
				AdminProperties.get(MACHINE_CHECK_PROPERTY), 
				configStore.getSitePassword(), 
				machineConfig);
		// When already started, minInstances STARTED reports are written directly, so the
		// report-count wait in call can reach its target without a new deployment.
		if(count > 0){
			for(int i=0; i< minInstances; i++){
				ServiceStartupReport report = new ServiceStartupReport(fqsn, machineName);
				report.putState(ServiceStartupState.STARTED);
				report.putMessage(RESOURCE_ALREADY_STARTED);
				configStore.putServiceStartupReport(folderName, serviceName, serviceType, machineName, report);
			}
			return;
		}


		// For the local host the service manager deploys in-process; otherwise a fresh admin token
		// is generated and the remote machine's admin client deploys.
		if(IPUtil.isLocalHost(machineName)){
			SiteManager.getInstance().getServiceManager().deployServicesLocal(fqsnPassed, forceDeploy);
		}else{
			String url = machine.getAdminURL();
			String token = AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore());
			AdminClient client = new AdminClient(url, token);
			client.deployServicesLocal(fqsnPassed);
		}
	}
}
