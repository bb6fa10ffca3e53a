package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.admin.State;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A named group of machines that run the same services, with its protocol and configured state.
 * Machine names compare without case.
 */
public class Cluster implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String clusterName;
	private final List<String> machines = new ArrayList<String>();
	private ClusterProtocol protocol;
	private State configuredState = State.STOPPED;

	/** An empty cluster of the given name. */
	public Cluster(String clusterName) {
		this.clusterName = clusterName;
	}

	/** @return the cluster's name */
	public String getClusterName() {
		return clusterName;
	}

	/** @return the names of the member machines */
	public String[] getMachines() {
		return machines.toArray(new String[0]);
	}

	/** Adds a machine unless it is a member. */
	public void addMachine(String machineName) {
		if (!hasMachine(machineName)) machines.add(machineName);
	}

	/** Removes a machine if it is a member. */
	public void removeMachine(String machineName) {
		for (Iterator<String> i = machines.iterator(); i.hasNext();) {
			if (i.next().equalsIgnoreCase(machineName)) i.remove();
		}
	}

	/** @return whether the machine is a member */
	public boolean hasMachine(String machineName) {
		for (String machine : machines) {
			if (machine.equalsIgnoreCase(machineName)) return true;
		}
		return false;
	}

	/** @return the cluster's protocol */
	public ClusterProtocol getProtocol() {
		return protocol;
	}

	/** Sets the cluster's protocol. */
	public void setProtocol(ClusterProtocol protocol) {
		this.protocol = protocol;
	}

	/** Sets the state the cluster is meant to be in. */
	public void setConfiguredState(State state) {
		this.configuredState = state;
	}
}
