package com.esri.arcgis.discovery.admin.plugins;

/**
 * Holds a flag of the plug-ins.
 */
class ProcessMonitor {

	/** Leftover flag that ServiceInstanceMonitor reads; never set. */
	static boolean monitorFlag;
}
