package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * The interface through which a utility object processes requests.
 */
public interface UtilityObject extends Remote {
	/**
	 * Inits the UtilityObject.
	 *  
	 * @param props A Map of properties that control its behavior
	 * @exception java.rmi.RemoteException If the command fails due to network or other RMI problems.
	 * @exception AGSException If the command fails due to problem with properties.
	 */
	void init(Map<String, String> props) throws RemoteException, AGSException;
	
	/**
	 * Handle a request sent to this object.
	 * @param req The client request object.
	 * @return The client response object.
	 * @exception java.rmi.RemoteException If the command fails due to network or other RMI problems.
	 * @exception com.esri.arcgis.discovery.servicelib.AGSUsageTimeoutException If the command fails due to the usage timeout being hit.
	 * @exception com.esri.arcgis.discovery.servicelib.AGSException If the command fails due to ArcGIS server exception.
	 */
	Response handleRequest(Request req) throws RemoteException, AGSUsageTimeoutException, AGSException;
	
	/**
	 * Returns the identifier of this object.
	 * @return The identifier of this object.
	 * @exception java.rmi.RemoteException If the command fails due to network or other RMI problems.
	 * @exception com.esri.arcgis.discovery.servicelib.AGSException If the command fails due to ArcGIS server exception.
	 */
	String getID() throws RemoteException, AGSException;
	
	/**
	 * Free the internal resources used by this object before it is destroyed.
	 * @exception java.rmi.RemoteException If the command fails due to network or other RMI problems.
	 * @exception com.esri.arcgis.discovery.servicelib.AGSException If the command fails due to ArcGIS server exception.
	 */
	void shutdown() throws RemoteException, AGSException;
}
