package com.esri.arcgis.discovery.admin.cluster;

/**
 * How the machines of a cluster find each other.
 */
public enum ClusterProtocolType {
	/**
	 * TCP pairs with the TCP port of ClusterProtocol, and UDP_MULTICAST pairs with its multicast
	 * address and port.
	 */
	TCP, UDP_MULTICAST
}
