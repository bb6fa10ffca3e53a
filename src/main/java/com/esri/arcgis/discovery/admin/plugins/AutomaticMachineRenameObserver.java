package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.IPUtil;

import java.util.List;
import java.util.Map;

/**
 * Renames the server machine automatically when the configured machine name no longer
 * matches the local host, so that the machine does not have to be removed from the site
 * and joined again.
 */
public class AutomaticMachineRenameObserver implements NodeAgentObserver {

	private boolean machineRenamed = false;
	private String previousMachineName = null;
	private Logger logger;
	private static final String logTag;

	static {
		// The tag used for StartupLogger errors from beforeStart.
		logTag = decode(".\036;8G\014_&;\002\032\032<5O\015_&<GH\0147&T\015\015r9C\013\027;:GH\036' M\005\036&=A\011\023>-\014");
	}

	// XOR-decodes an embedded string with a rotating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0: key = 104; break;
			case 1: key = 127; break;
			case 2: key = 82; break;
			case 3: key = 84; break;
			default: key = 34; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public String getName() {
		return this.getClass().getSimpleName();
	}

	public void load(Map<String, String> properties, NodeAgentContext context)
			throws NodeAgentException {
		// afterStart logs through this logger, so load must run before it.
		logger = context.getLogger();		
	}		 


	@Override
	public void install() throws NodeAgentException {
		return;
	}


	@Override
	public boolean beforeStart() throws NodeAgentException {
		try {
			if (needsMachineRename()) { 
				ServerMachineConfig machineConfig = getServerMachineConfig();
				// The config is read before it is deleted: its name is needed for the rename, and
				// the object is kept so it can be written back if the rename fails.
				previousMachineName = machineConfig.getMachineName();

				// delete the local machine configuration
				deleteMachineConfig();

				// rename the machine in the site to the current fully qualified host name
				try {
					// The site entry is renamed from the old stored name to this host's fully
					// qualified name.
					getServerMachineManager().renameServerMachine(previousMachineName,AGSIPUtil.getFQLocalHost());
				} catch (Exception e) {
					// put back the local machine configuration that the rename did not replace
					if (getServerMachineConfig() == null)
						ServerMachineConfigurator.writeMachineConfig(machineConfig);
					// The outer catch logs the rethrown exception and decides whether startup
					// fails.
					throw e;
				}
				// This is set only once the rename succeeds, so afterStart warns only about real
				// renames.
				machineRenamed = true; 
			}
		} catch (Exception e) {
			StartupLogger.error(logTag,e);
			// On AWS a failed rename is only logged and startup continues. Elsewhere it stops
			// startup.
			if (!NodeAgentContext.isRunningOnAWS())
				throw new NodeAgentException(e);		
		}
		// The return value is always true; failures surface only as the exception above.
		return true;
	}




	@Override
	public void afterStart() throws NodeAgentException {
		if (machineRenamed) {
			try {
				// Any failure here is ignored, so a logging error never stops afterStart.
				logger.log(Level.WARNING,
						NodeAgentLogCode.MACHINE_NAME_CHANGED.params(previousMachineName,
								AGSIPUtil.getFQLocalHost()));
			} catch (Exception e){ //ignore
			}
		}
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
	}
	
	
	/**
	 * Determines if machine has been renamed after discovery data
	 * was created. 
	 * 
	 * @return <code>true</code> if machine needs to be renamed, <code>false</code> otherwise.
	 */
	private boolean needsMachineRename() throws Exception {
		// No rename is attempted without a connected store, a local machine config, or a matching
		// machine in the site.
		if (!isConfigStoreConnected())
			return false;
		ServerMachineConfig machine = getServerMachineConfig();
		if (machine == null)
			return false;
		String machineName = machine.getMachineName();
		ServerMachine sm = getServerMachine(machineName);
		if (sm == null)
			return false;

		// check matching hostname or IP address 
		List<String> namesForLocalHost = getAllNamesForLocalHost();
		List<String> ipsForLocalHost = getAllIPsForLocalHost();			
		
		// A name that is not a valid host always counts as renamed. Otherwise it is kept if it is
		// one of this host's names, or if it resolves to one of this host's IPs.
		if (IPUtil.isValidHost(machineName)) {	
			if (namesForLocalHost.contains(machineName))
				return false; // machine has not been renamed
			String ip = IPUtil.getIPFromHost(machineName);
			if (ipsForLocalHost.contains(ip))
				return false; // machine has not been renamed						
		}
		return true; // machine has been renamed		 
	}

	/**
	 * These lookups are protected, so a subclass can replace each one.
	 */
	protected ServerMachineManager getServerMachineManager() throws AdminException {
		return SiteManager.getInstance().getServerMachineManager();
	}
	
	protected void deleteMachineConfig() throws Exception {
		ServerMachineConfigurator.deleteMachineConfig();
	}
	
	protected List<String> getAllIPsForLocalHost() throws Exception {
		return IPUtil.getAllIPsForLocalHost();
	}
	
	protected List<String> getAllNamesForLocalHost() throws Exception {
		return IPUtil.getAllNamesForLocalHost();
	}
	
	protected ServerMachine getServerMachine(String machineName) throws Exception {
		return ConfigStoreFactory.getConfigStore().getServerMachine(machineName);
	}
	
	protected ServerMachineConfig getServerMachineConfig() throws AdminException {
		return ServerMachineConfigurator.getServerMachineConfig();
	}
	
	protected boolean isConfigStoreConnected() {
		return ConfigStoreFactory.isConnected();
	}
}
