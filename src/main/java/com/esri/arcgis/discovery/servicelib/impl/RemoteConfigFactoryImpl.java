package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.ConfigFactory;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.util.Args;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.Map;

/**
 * Remotable ConfigFactory implementation that delegates to ConfigFactoryImpl.
 */

public class RemoteConfigFactoryImpl extends UnicastRemoteObject implements
		ConfigFactory {

	private static final long serialVersionUID = 1L;
	private ConfigFactoryImpl factory;
	private EsriProductCode productCode;

	public RemoteConfigFactoryImpl() throws RemoteException {
		factory = new ConfigFactoryImpl();
		productCode = EsriProductCode.SERVER;
	}

	/**
	 * Set the product that is calling the ConfigFactory. The default value is
	 * EsriProductCode.SERVER. The code is passed on to the factory in init.
	 */
	public void setProductCode(EsriProductCode epc) throws RemoteException,
			AGSException {
		Args.checkForNull(new Object[] { epc });
		productCode = epc;
	}

	/**
	 * Initialize this ConfigFactory.
	 * 
	 * @param folderName
	 *            Top level folder name
	 * @param serviceName
	 *            Top level service name
	 * @throws AGSException
	 *             if initialization fails.
	 */
	public void init(String folderName, String serviceName,
			String serviceTypeCode, String cfCLSID, List<ServerDirectory> dirs,
			Map<String, String> advancedProperties) throws AGSException,
			RemoteException {
		try {
			factory.init(folderName, serviceName, serviceTypeCode,
					productCode, cfCLSID, dirs, advancedProperties);
		} catch (Exception e) {
			throw new AGSException(e);
		}
	}

	/**
	 * Transform ArcObjects specific properties into service configuration
	 * properties.
	 * 
	 * @param arcgisProperties
	 *            Source properties
	 * @return Destination properties
	 * @throws AGSException
	 *             if the transformation fails.
	 */
	public Map<String, String> onAdd(Map<String, String> arcgisProperties)
			throws AGSException, RemoteException {
		try {
			return factory.onAdd(arcgisProperties);
		} catch (Exception e) {
			throw new AGSException(e);
		}
	}

	/**
	 * Remove the service instances from service configuration.
	 * 
	 * @param properties
	 *            ServiceConfigProperties of the service instances
	 * @throws AGSException
	 *             if removal can not be completed.
	 */
	public void onRemove(ServiceConfigProperties properties)
			throws AGSException, RemoteException {
		try {
			factory.onRemove(properties);
		} catch (Exception e) {
			throw new AGSException(e);
		}
	}

	/**
	 * Called before the service is started.
	 * 
	 * @param properties
	 *            ServiceConfigProperties of the services.
	 */
	public void beforeStart(ServiceConfigProperties properties)
			throws AGSException, RemoteException {
		try {
			factory.beforeStart(properties);
		} catch (Exception e) {
			throw new AGSException(e);
		}
	}

	/**
	 * Called after the service has been started.
	 * 
	 * @param properties
	 *            ServiceConfigProperties of the services.
	 */
	public void onStart(ServiceConfigProperties properties) throws AGSException,
			RemoteException {
		try {
			factory.onStart(properties);
		} catch (Exception e) {
			throw new AGSException(e);
		}
	}

	/**
	 * Handle folder rename.
	 * 
	 * @param arcObjectsProperties
	 *            Properties which describes the folder name change.
	 * @return ServiceConfigurationProperties.
	 */
	public Map<String, String> onRename(
			Map<String, String> arcObjectsProperties) throws AGSException,
			RemoteException {
		try {
			return factory.onRename(arcObjectsProperties);
		} catch (Exception e) {
			throw new AGSException(e);
		}
	}

	/**
	 * Test that the configuration is working. Any failure is rethrown as an
	 * AGSException.
	 */
	public void test() throws AGSException, RemoteException {
		try {
			factory.test();
		} catch (Exception e) {
			throw new AGSException(e);
		}
	}

	/**
	 * Called before the service is stopped.
	 * 
	 * @param properties
	 *            ServiceConfigProperties of the services.
	 */
	public void beforeStop(ServiceConfigProperties properties)
			throws AGSException, RemoteException {
		try {
			factory.beforeStop(properties);
		} catch (Exception e) {
			throw new AGSException(e);
		}
	}

	/**
	 * Called after the service has been stopped.
	 * 
	 * @param properties
	 *            ServiceConfigProperties of the services.
	 */
	public void onStop(ServiceConfigProperties properties) throws AGSException,
			RemoteException {
		try {
			factory.onStop(properties);
		} catch (Exception e) {
			throw new AGSException(e);
		}
	}

	/**
	 * Release any held resources. Any failure is rethrown as an AGSException.
	 */
	public void shutdown() throws AGSException, RemoteException {
		try {
			factory.cleanup();
			System.gc();
		} catch (Exception e) {
			throw new AGSException(e);
		}
	}

}
