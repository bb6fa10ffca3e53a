package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.State;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The configured state of a platform service and its state on each machine.
 */
public class PlatformServiceStatus {
	private State configuredState;
	/**
	 * Insertion order is kept, so the first machine recorded stays first. Recording the same
	 * machine name again overwrites its earlier state.
	 */
	private final Map<String, State> rtStates = new LinkedHashMap<String, State>();

	/** @return the state the service is meant to be in */
	public State getConfiguredState() {
		return configuredState;
	}

	/** Sets the state the service is meant to be in. */
	public void setConfiguredState(State configuredState) {
		this.configuredState = configuredState;
	}

	/** Records the service's state on a machine. */
	public void setRtState(String machineName, State state) {
		rtStates.put(machineName, state);
	}
}
