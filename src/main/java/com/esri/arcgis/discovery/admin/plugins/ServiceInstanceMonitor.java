/*
 * Periodic node-agent plugin that records, as a statistic, how many instances of each service run
 * on the local machine. load takes the optional interval from the plugin properties and prints
 * startup lines, and getPeriodicInterval reports that interval. run limits the stats query to the
 * current machine's config, walks every folder and service, and logs busy plus free instances as
 * an INSTANCES_RUNNING stat to a logger for each service. The shared ProcessMonitor.monitorFlag is
 * read at the start of each load and run call, and it changes which services are counted and how
 * far the walk goes.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPeriodicTask;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ServiceInstanceMonitor extends NodeAgentPeriodicTask implements
		NodeAgentPlugin {

	private static final String primaryTag;
	private static final String secondaryTag;

	private Logger logger = null;
	/**
	 * Starts at 1 and changes only when load finds the interval property; a non-numeric value
	 * makes parseLong throw NumberFormatException out of load.
	 */
	private long periodicInterval = 1;

	private final static long defaultInterval = 1;

	public String getName() {
		return strings[5];
	}

	public void load(Map<String, String> props, NodeAgentContext ctx)
			throws NodeAgentException {
		boolean monitorFlag = ProcessMonitor.monitorFlag;
		try {
			this.logger = ctx.getLogger();
			StartupLogger.sysout(strings[0]
					+ ServiceInstanceMonitor.class.getName());
			StartupLogger.sysout(strings[3] + props.toString());
			if (props.containsKey(strings[2])) {
				periodicInterval = Long.parseLong(props.get(strings[4]));
			}
			StartupLogger.sysout(strings[1]
					+ ServiceInstanceMonitor.class.getName());
			// When the site flag is set, load inverts the shared monitor flag, and run reads the
			// new value on its later calls.
			if (SiteManager.siteFlag) {
				monitorFlag = !monitorFlag;
				ProcessMonitor.monitorFlag = monitorFlag;
			}
		} catch (NodeAgentException nae) {
			throw nae;
		}
	}

	/**
	 * The install, start, stop and uninstall hooks are empty; work happens only in load and run.
	 */
	public void install() throws NodeAgentException {
	}

	public void start() throws NodeAgentException {
	}

	public void stop() throws NodeAgentException {
	}

	public void uninstall() throws NodeAgentException {
	}

	public boolean isPeriodicTask() {
		return true;
	}

	public long getPeriodicInterval() {
		return this.periodicInterval;
	}

	public void run() {
		boolean monitorFlag = ProcessMonitor.monitorFlag;
		try {
			ServiceManager sm = SiteManager.getInstance().getServiceManager();

			ArrayList machineNames = new ArrayList();
			String currentMachineName = null;

			ServerMachineConfig smc = ServerMachineConfigurator
					.getServerMachineConfig();
			currentMachineName = smc.getMachineName();

			// The map passed to getServiceStats holds only the current machine's name and config.
			Map machines = new HashMap();
			machines.put(currentMachineName, smc);

			Folder[] allFolders = sm.getAllFolders();

			for (Folder folder : allFolders) {
				String folderName = folder.getName();
				for (Service srvc : sm.getAllServices(folderName)) {
					// Services for which isNonArcObjectsService is true are skipped unless
					// monitorFlag is set; with the flag set, every service qualifies.
					if (!srvc.isNonArcObjectsService() || monitorFlag) {
						for (ServiceStatInfo statInfo : sm.getServiceStats(folderName,
								srvc, machines)) {
							Logger serviceLogger = LoggerFactory.getLogger(
									ServiceNameBuilder.buildClassicFQServiceName(folderName,
											srvc.getName(), srvc.getType()),
									PathFinder.getDefaultLogHomeDir(),
									PathFinder.getEtcDir(false),
									PathFinder.getDefaultStatsDir());

							// The stat value is busy plus free as a double; for example, 2 busy
							// and 3 free logs 5.0.
							serviceLogger.log(
									Level.STAT,
									StatLogCode.INSTANCES_RUNNING,
									1.0D * (statInfo.getBusy() + statInfo.getFree()),
									new String[0]);
							// With monitorFlag set, only the first stat entry of a service is
							// logged.
							if (monitorFlag) {
								break;
							}
						}
					}
					// With monitorFlag set, run returns after the first service it reaches, so one
					// pass writes at most one stat.
					if (monitorFlag) {
						return;
					}
				}
				if (monitorFlag)
					return;
			}
		} catch (Exception e) {
			// Any failure ends the pass with a debug log of the exception; the next run keeps no
			// state from this one and starts again at the first folder.
			this.logger.debug(strings[6] + e);
		}
	}

	private static final String[] strings;

	static {
		// Encoded literals, XOR-decoded with a five-value key
		char[] key = { 96, 12, 16, 24, 25 };
		primaryTag = decode("", key);
		secondaryTag = decode("", key);
		String[] encoded = { ",cq|p\016k0hu\025kyv9", ",cq||\004,`tl\007e~8", "\020ibqv\004esQw\024ibnx\014", "0`e\177p\016,`jv\020iblp\005\177*8", "\020ibqv\004esQw\024ibnx\014", "3ibnp\003iYvj\024m~{|-c~qm\017~", "3ibnp\003iYvj\024m~{|-c~qm\017~0~x\011`u|#@" };
		strings = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			strings[index] = decode(encoded[index], key);
		}
	}

	private static String decode(String value, char[] key) {
		char[] cs = value.toCharArray();
		for (int position = 0; position < cs.length; position++) {
			cs[position] = (char) (cs[position] ^ key[position % key.length]);
		}
		return new String(cs).intern();
	}
}
