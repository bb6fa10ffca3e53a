/*
 * Adapts ConfigFactoryImpl to the ConfigFactory contract for use inside the server process. Each
 * lifecycle call forwards to the same-named superclass method, except shutdown, which forwards to
 * cleanup, and any exception thrown there comes back wrapped in a new AGSException. The only state
 * added here is the product code, which init passes to the superclass. So setProductCode must run
 * before init to take effect, and LocalServerContext.createConfigFactory calls them in that order.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.ConfigFactory;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.util.Args;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * The LocalConfigFactory class is the in-process implementation of
 * ConfigFactory.  Every call is delegated to ConfigFactoryImpl and
 * failures are wrapped in an AGSException.
 *   
 * 
 */

public class LocalConfigFactory extends ConfigFactoryImpl implements
ConfigFactory
{
  
  /**
   * Default used when init runs before any setProductCode call.
   */
  private EsriProductCode productCode = EsriProductCode.SERVER;

	/**
	 * Rejects null through Args.checkForNull; the new code only reaches the superclass on a later
	 * init call.
	 */
	public void setProductCode(EsriProductCode code) throws RemoteException,
			AGSException {
      Args.checkForNull(new Object[] { code });
      this.productCode = code;
	}

	public void init(String folderName, 
                   String serviceName, 
						       String referenceName, 
						       String cfCLSID, 
						       List<ServerDirectory> serverDirs,
						       Map<String, String> serverProperties)
                   throws AGSException, RemoteException
	{
		try
		{
			// The superclass takes the product code as a fourth argument that this interface's
			// init does not accept, so it is supplied from the field here.
			super.init(folderName, serviceName, referenceName, this.productCode, cfCLSID, serverDirs, serverProperties);
		}
		catch ( Exception e )
		{
			// The catch takes every Exception, including an AGSException raised by the superclass,
			// so callers get one extra AGSException layer with the original failure as its cause.
			throw new AGSException( e );
		}
	}

	public Map<String, String> onAdd(Map<String, String> properties)
         throws AGSException, RemoteException
	{
		try
		{
			return super.onAdd(properties);
		}
		catch ( Exception e )
		{
			throw new AGSException( e );
		}
	}

	public void onRemove(ServiceConfigProperties serviceConfigProperties)
           throws AGSException,  RemoteException
	{
		try
		{
			super.onRemove(serviceConfigProperties);
		}
		catch ( Exception e )
		{
			throw new AGSException( e );
		}
	}

	public void beforeStart(ServiceConfigProperties serviceConfigProperties)
           throws AGSException,  RemoteException
	{
		try
		{
			super.beforeStart(serviceConfigProperties);
		}
		catch ( Exception e )
		{
			throw new AGSException( e );
		}
	}

	public void onStart(ServiceConfigProperties serviceConfigProperties)
                 throws AGSException, RemoteException
	{
		try
		{
			super.onStart(serviceConfigProperties);
		}
		catch ( Exception e )
		{
			throw new AGSException( e );
		}
	}

	public Map<String, String> onRename(Map<String, String> properties)
           throws AGSException, RemoteException
	{
		try
		{
			return super.onRename(properties);
		}
		catch ( Exception e )
		{
			throw new AGSException( e );
		}
	}

	public void beforeStop(ServiceConfigProperties serviceConfigProperties)
           throws AGSException, RemoteException
	{
		try
		{
			super.beforeStop(serviceConfigProperties);
		}
		catch ( Exception e )
		{
			throw new AGSException( e );
		}
	}

	public void onStop(ServiceConfigProperties serviceConfigProperties)
           throws AGSException, RemoteException
	{
		try
		{
			super.onStop(serviceConfigProperties);
		}
		catch ( Exception e )
		{
			throw new AGSException( e );
		}
	}

	public void shutdown()
                 throws AGSException, RemoteException
	{
		try
		{
			// Shutdown maps to cleanup in the superclass; LocalServerContext calls this for each
			// registered config factory when its reservations are released.
			super.cleanup();
		}
		catch ( Exception e )
		{
			throw new AGSException( e );
		}
	}

	public void test()
           throws  AGSException, RemoteException
	{
		try
		{
			super.test();
		}
		catch ( Exception e )
		{
			throw new AGSException( e );
		}
	}
}
