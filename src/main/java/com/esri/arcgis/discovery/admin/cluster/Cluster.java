package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.admin.State;
import org.json.JSONArray;
import org.json.JSONObject;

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
	/**
	 * Kept in insertion order, with no two names equal ignoring case; addMachine keeps this rule.
	 */
	private final List<String> machines = new ArrayList<String>();
	private ClusterProtocol protocol;
	/**
	 * A new cluster starts as STOPPED.
	 */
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
		// Returns a copy, so changing the array does not change the cluster.
		return machines.toArray(new String[0]);
	}

	/** Adds a machine unless it is a member. */
	public void addMachine(String machineName) {
		// For example, with HostA a member, adding hosta does nothing.
		if (!hasMachine(machineName)) machines.add(machineName);
	}

	/** Removes a machine if it is a member. */
	public void removeMachine(String machineName) {
		// Removes every entry that matches ignoring case, not only the first.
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

	/** @return the cluster as JSON: its name, machines, protocol and configured state */
	public static JSONObject toJSON(Cluster cluster) {
		JSONObject protocol = new JSONObject();
		// With no protocol an empty object is written, which fromJSONString reads back as no
		// protocol.
		if (cluster.protocol != null) {
			protocol.put("type", cluster.protocol.getType().name());
			protocol.put("tcpClusterPort", cluster.protocol.getTCPClusterPort());
			protocol.put("multicastAddress", cluster.protocol.getUDPMcastAddress());
			protocol.put("multicastPort", cluster.protocol.getUDPMcastPort());
		}
		JSONObject json = new JSONObject();
		json.put("clusterName", cluster.clusterName);
		json.put("machineNames", cluster.machines);
		json.put("clusterProtocol", protocol);
		json.put("configuredState", cluster.configuredState.name());
		return json;
	}

	/** @return the cluster written by {@link #toJSON(Cluster)} */
	public static Cluster fromJSONString(String jsonCluster) {
		JSONObject json = new JSONObject(jsonCluster);
		Cluster cluster = new Cluster(json.getString("clusterName"));
		JSONArray machines = json.getJSONArray("machineNames");
		for (int i = 0; i < machines.length(); i++) {
			// Goes through addMachine, so names differing only in case collapse into one.
			cluster.addMachine(machines.getString(i));
		}
		JSONObject protocol = json.getJSONObject("clusterProtocol");
		if (protocol.has("type")) {
			cluster.protocol = new ClusterProtocol(ClusterProtocolType.valueOf(protocol.getString("type")));
			cluster.protocol.setTCPClusterPort(protocol.getInt("tcpClusterPort"));
			// multicastAddress may be absent, but tcpClusterPort and multicastPort must be present
			// whenever type is.
			cluster.protocol.setUDPMcastAddress(protocol.optString("multicastAddress", null));
			cluster.protocol.setUDPMcastPort(protocol.getInt("multicastPort"));
		}
		// Must be a State constant name; any other text throws IllegalArgumentException.
		cluster.configuredState = State.valueOf(json.getString("configuredState"));
		return cluster;
	}
}
