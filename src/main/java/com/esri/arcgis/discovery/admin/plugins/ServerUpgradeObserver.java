package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.util.AGSIPUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Brings this machine in line with its site after the server was upgraded: once the node agent has
 * started, it waits for the site's machines to be started, synchronizes this machine with the site and
 * refreshes the services of the autodeploy folder. A task that fails is called again, at most
 * {@link #ATTEMPTS} times; a task that finds the site busy pauses before it returns.
 */
public class ServerUpgradeObserver implements NodeAgentObserver {

	/**
	 * Total calls of a task, not repeats. With a 10 second pause on a busy site, up to 60 seconds
	 * are spent pausing.
	 */
	private static final int ATTEMPTS = 6;

	// milliseconds between two checks of a machine's state
	private static final long POLL_INTERVAL = 10000;

	Logger logger;
	private boolean upgraded = false;
	private ServerMachineManager serverMachineManager;

	public String getName() {
		return this.getClass().getSimpleName();
	}

	public void load(Map<String, String> properties, NodeAgentContext context)
			throws NodeAgentException {
		logger = context.getLogger();
	}

	@Override
	public void install() throws NodeAgentException {
	}

	@Override
	public boolean beforeStart() throws NodeAgentException {
		return true;
	}

	@Override
	public void afterStart() throws NodeAgentException {
		// Nothing to do unless upgrade() ran on this instance.
		if (!upgraded)
			return;
		try {
			// Stored in a field because awaitMachine reads it, so it must be set before the
			// machine tasks run.
			serverMachineManager = SiteManager.getInstance().getServerMachineManager();

			// each machine is awaited at most as long as a machine may take to start
			List<Callable<Boolean>> machineTasks = new ArrayList<Callable<Boolean>>();
			for (ServerMachine machine : serverMachineManager.getAllServerMachines())
				machineTasks.add(new ServerMachineTask(this, machine));
			// MACHINE_START_TIMEOUT is read as whole minutes. A missing or non-numeric value
			// throws NumberFormatException, which is wrapped in NodeAgentException below.
			CallableUtil.execute(machineTasks,
					Long.parseLong(AdminProperties.get("MACHINE_START_TIMEOUT")), TimeUnit.MINUTES);

			AdminClient localAdmin = new AdminClient(
					serverMachineManager.getServerMachine(AGSIPUtil.getFQLocalHost()).getAdminURL(),
					AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore()));
			// Synchronize runs before refresh; refresh is tried only if synchronizing succeeded,
			// because retry throws otherwise.
			retry(new SiteSynchronizeTask(this, localAdmin));
			retry(new RefreshAutodeployedTask(this, localAdmin));
			// Cleared only after both tasks succeed, so a failed run is repeated at the next
			// afterStart.
			upgraded = false;
		} catch (Exception e) {
			throw new NodeAgentException(e);
		}
	}

	/**
	 * Waits until the machine is started; the caller bounds the wait by interrupting it.
	 *
	 * @return <code>true</code> once the machine is started
	 */
	boolean awaitMachine(ServerMachine machine) throws Exception {
		ServerStartedCheck check = new ServerStartedCheck(this, serverMachineManager, machine);
		// No limit of its own; polls every 10 seconds until the state is STARTED.
		while (!check.call())
			Thread.sleep(POLL_INTERVAL);
		return true;
	}

	private static void retry(Callable<Boolean> task) throws Exception {
		// Stops at the first true result. An exception from the task ends the loop at once and
		// propagates.
		for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
			if (task.call())
				return;
		}
		// Reached only after ATTEMPTS results in a row were false.
		throw new AdminException(AgsadminLogCode.SERVER_MACHINE_CONFIG_FAILED.params(AGSIPUtil.getFQLocalHost()));
	}

	@Override
	public void beforeStop() throws NodeAgentException {
	}

	@Override
	public void afterStop() throws NodeAgentException {
	}

	@Override
	public void beforeUninstall() throws NodeAgentException {
	}

	@Override
	public void afterUninstall() throws NodeAgentException {
	}

	@Override
	public void upgrade() throws NodeAgentException {
		this.upgraded = true;
	}
}
