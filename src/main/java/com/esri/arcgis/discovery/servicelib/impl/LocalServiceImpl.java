/*
 * Wraps ServiceImpl as an in-process Service. init gives each instance a fresh random UUID as its
 * identifier and passes it, with the stored product code, to the superclass. handleRequest
 * forwards requests while keeping timeout and activation errors as their own types. The product
 * code must be set before init, since init reads the field, and setParentContext links the service
 * to the ServerContext that created it.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.servicelib.AGSActivationException;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.AGSUsageTimeoutException;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;
import com.esri.arcgis.discovery.servicelib.Service;
import com.esri.arcgis.discovery.servicelib.ServiceCallback;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.util.Args;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The LocalServiceImpl class is an in-process implementation for Service
 * 
 *
 */

public class LocalServiceImpl extends ServiceImpl implements Service
{
  private EsriProductCode productCode = EsriProductCode.SERVER;
  
  private ServerContext parentContext = null;

	public void init(ServiceConfigProperties properties,  
                   List<ServerDirectory> serverDirs,
                   Map<String, String> serviceProperties,
                   ServiceCallback serviceCallbackHandler)
              throws  AGSException
	{
		try 
		{
			// A new UUID per call means two services built from the same configuration still get
			// distinct IDs, which LocalServerContext uses as map keys.
			super.init( UUID.randomUUID().toString(), 
                  properties, 
                  serviceProperties, 
                  serverDirs, 
                  productCode, 
                  serviceCallbackHandler);
		}
		catch ( Exception e )
		{
			throw new AGSException( e );
		}
	}

	public String getID()
               throws  AGSException,  RemoteException
	{
		return super.getServiceIdentifier();
	}

	public  String getStartupErrors()
                         throws  RemoteException, AGSException
	{
		return super.getStartupErrors();
	}

	public com.esri.arcgis.discovery.Response handleRequest(
                                                  com.esri.arcgis.discovery.Request request)
                                throws  AGSUsageTimeoutException, AGSException, AGSActivationException
	{
		try
		{
			// Timeout and activation exceptions are rethrown unchanged, which lets callers catch
			// them by type; every other exception is wrapped in AGSException.
			return super.handleRequest(request);
		}
		catch ( AGSUsageTimeoutException e )
		{
			// Request timeout error
			throw e;
		}
		catch ( AGSActivationException e )
		{
			// Activation error
			throw e;
		}
		catch ( Exception e )
		{
			throw new AGSException( e );
		}
	}

	public  void shutdown()
                 throws  AGSException
	{
		// Delegates to the superclass cleanup; LocalServerContext calls this on each registered
		// service when its reservations are released.
		super.cleanup();
	}

  public void setParentContext( ServerContext parentContext ) throws RemoteException, AGSException
  {
    this.parentContext = parentContext;
  }

  public void setProductCode( EsriProductCode code )
         throws  RemoteException, AGSException
  {
    Args.checkForNull( new Object[] { code } );
    this.productCode = code;
  }

}
