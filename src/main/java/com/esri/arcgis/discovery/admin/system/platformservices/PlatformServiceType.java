package com.esri.arcgis.discovery.admin.system.platformservices;

/**
 * The kinds of platform service.
 */
public enum PlatformServiceType {
	/**
	 * This is the only kind, and RabbitMQ always reports it.
	 */
	MESSAGE_BUS
}
