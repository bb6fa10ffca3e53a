package com.esri.arcgis.discovery.admin.cluster;

import java.io.Serializable;

/**
 * The protocol of a cluster: its type with the TCP port, or the multicast address and port
 * (-1 and null while unassigned).
 */
public class ClusterProtocol implements Serializable {
	/**
	 * A fixed serial version keeps already serialized instances readable, provided the field
	 * layout stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The type is fixed at construction, so only the ports and the address can change afterwards.
	 */
	private final ClusterProtocolType type;
	/**
	 * The getters return -1 and null until a setter runs, so callers can tell unassigned values
	 * from real ones.
	 */
	private int tcpClusterPort = -1;
	private String udpMcastAddress = null;
	private int udpMcastPort = -1;

	/** A protocol of the given type with nothing assigned. */
	public ClusterProtocol(ClusterProtocolType type) {
		this.type = type;
	}

	/** @return the protocol's type */
	public ClusterProtocolType getType() {
		return type;
	}

	/** @return the TCP port, -1 if unassigned */
	public int getTCPClusterPort() {
		return tcpClusterPort;
	}

	/** Sets the TCP port. */
	public void setTCPClusterPort(int port) {
		this.tcpClusterPort = port;
	}

	/** @return the multicast group address, null if unassigned */
	public String getUDPMcastAddress() {
		return udpMcastAddress;
	}

	/** Sets the multicast group address. */
	public void setUDPMcastAddress(String address) {
		this.udpMcastAddress = address;
	}

	/** @return the multicast port, -1 if unassigned */
	public int getUDPMcastPort() {
		return udpMcastPort;
	}

	/** Sets the multicast port. */
	public void setUDPMcastPort(int port) {
		this.udpMcastPort = port;
	}
}
