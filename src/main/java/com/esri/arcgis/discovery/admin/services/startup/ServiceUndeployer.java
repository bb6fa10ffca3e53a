package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes a service's instances off machines: this machine's through its app server, another machine's by
 * asking that machine's administrator.
 */
public class ServiceUndeployer {
	private FQServiceName fqServiceName = null;
	private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

	public ServiceUndeployer(FQServiceName fqsn) {
		Args.checkForNull(new Object[]{fqsn});
		fqServiceName = fqsn;
	}

	/**
	 * Undeploys the service from the machines.
	 * @param throwOnError whether a failure on a machine ends the undeployment; otherwise it is logged
	 *        and the other machines are done
	 * @throws AdminException if the service cannot be undeployed from a machine
	 */
	public void undeployService(ServerMachine[] machines, boolean throwOnError) throws AdminException {
		// This is a one-element list because both undeploy calls take a list of services.
		List<FQServiceName> services = new ArrayList<FQServiceName>();
		services.add(fqServiceName);
		// Machines are handled in array order, and an empty array does nothing.
		for (ServerMachine machine : machines) {
			try {
				if (IPUtil.isLocalHost(machine.getMachineName())) {
					SiteManager.getInstance().getServiceManager().undeployServicesLocal(services);
				} else {
					// A new admin token is generated for each remote machine in the loop.
					String token = AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore());
					new AdminClient(machine.getAdminURL(), token).undeployServicesLocal(services);
				}
			} catch (Exception e) {
				// With throwOnError, the first failure ends the loop and later machines are not
				// visited. Without it, each failure is logged at debug level and the loop goes on.
				// Exceptions other than AdminException are wrapped.
				if (throwOnError)
					throw e instanceof AdminException ? (AdminException) e : new AdminException(e);
				logger.debug(e);
			}
		}
	}
}
