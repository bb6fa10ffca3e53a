/*
 * Holds in-process services, utility objects and config factories and tracks how many callers have
 * reserved the context. The create methods refuse work once the context is disabled, then build
 * and initialize the object and register it in a shared map under a key; removeObject takes
 * entries out again. reserveCapacity counts reservations up to maxCapacity, and release counts
 * them down, shutting down every registered object when the count reaches zero. init and
 * setContextID can each succeed only once.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.servicelib.AGSCapacityException;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.ConfigFactory;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;
import com.esri.arcgis.discovery.servicelib.Service;
import com.esri.arcgis.discovery.servicelib.ServiceCallback;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.servicelib.UtilityObject;
import com.esri.arcgis.discovery.util.Args;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The LocalServerContext class is the local implementation of
 * ServerContext
 * 
 */

public class LocalServerContext implements ServerContext {
  private volatile Boolean initialized = false;
  
  /**
   * Capacity stays 1 unless init receives a positive value.
   */
  private volatile Integer maxCapacity = new Integer(1);
  
  private volatile Integer counter = new Integer(0);
  
  private volatile String contextID = "";
  
  /**
   * Registry of every created object, keyed by service ID, utility object ID, or the decimal hash
   * code of a config factory; shutdownObjects walks its values.
   */
  private Map<String, Object> objects = new ConcurrentHashMap<String, Object>();
  
  /**
   * Outstanding reservations; reserveCapacity stops it at maxCapacity and release keeps it from
   * going below zero.
   */
  private AtomicInteger reservedCount = new AtomicInteger(0);
 
  private EsriProductCode productCode = EsriProductCode.SERVER;

  private volatile boolean enabled = true;

	public void init(int maxObjects)
          throws  AGSException, RemoteException
	{
		synchronized ( this.initialized )
		{
			if ( this.initialized )
      {
        throw new AGSCapacityException( ServiceLibLogCode.SOC_IS_INITIALIZED.message() );
      }
			this.initialized = true;
			// Zero or a negative value leaves the default, so init(0) gives a capacity of 1.
			if( maxObjects > 0 )
      {
        this.maxCapacity = maxObjects;
      }
		}
	}

	public void enable(boolean bEnable) throws  AGSException,  RemoteException
	{
		// Only affects later create calls and reserveCapacity; objects already registered are not
		// touched.
		this.enabled = bEnable;
	}

	public boolean isEnabled() throws  AGSException,  RemoteException
	{
		return this.enabled;
	}

	public void setProductCode(EsriProductCode code)
          throws  AGSException,  RemoteException
	{
    Args.checkForNull(new Object[] {code} );

		this.productCode = code;
	}

	public String getContextID() throws  AGSException,  RemoteException
	{
		return this.contextID;
	}

	public void setContextID(String name) throws  AGSException,  RemoteException
	{
		synchronized ( this.contextID )
		{
			// The ID can be assigned once; any later call throws, whatever name it passes.
			if ( !this.contextID.equals( "" ) )
      {
        throw new AGSCapacityException( ServiceLibLogCode.SOC_NAME_ALREADY_SET.message() );
      }
			this.contextID = name;
		}
	}

	/**
	 * Creates and initializes an in-process service.
	 *
	 * @param serviceConfigProperties configuration of the service
	 * @param serverDirs server directories
	 * @param serviceProperties properties bag
	 * @param serviceCallback callback handed to the service
	 * @return the new service
	 * @throws AGSCapacityException if the context is disabled
	 * @throws AGSException
	 * @throws RemoteException
	 */
	public Service createService(ServiceConfigProperties serviceConfigProperties, 
                               List<ServerDirectory> serverDirs,
						                   Map<String, String> serviceProperties,
                               ServiceCallback serviceCallback) throws AGSCapacityException, AGSException, RemoteException
	{
		try
		{
			if(!this.enabled)
      {
        throw new AGSCapacityException( ServiceLibLogCode.CONTEXT_DISABLED.message() );
      }
		}
		catch ( AGSCapacityException e )
		{
			throw e;
		}

		LocalServiceImpl serviceInstance = new LocalServiceImpl();
    // The product code is set before init because LocalServiceImpl hands it to its superclass
    // during init.
    serviceInstance.setProductCode( this.productCode );
		serviceInstance.init( serviceConfigProperties, serverDirs, serviceProperties, serviceCallback );
		serviceInstance.setParentContext( this );
		// Registered under the random UUID the service got in init, which getID returns, so
		// removeObject can find it by that ID.
		this.objects.put( serviceInstance.getID(), serviceInstance );

		return serviceInstance;
	}

	public ConfigFactory createConfigFactory(String folderName, 
                                           String serviceName, 
                                           String referenceName, 
                                           String cfCLSID, 
                                           List<ServerDirectory> serverDirs,
                                           Map<String, String> serverProperties)
              throws  RemoteException, AGSCapacityException, AGSException
	{
		if(!this.enabled)
    {
      throw new AGSCapacityException( ServiceLibLogCode.CONTEXT_DISABLED.message() );
    }

		LocalConfigFactory instance = new LocalConfigFactory();
    instance.setProductCode( this.productCode );
		instance.init( folderName, serviceName, referenceName, cfCLSID, serverDirs, serverProperties );

		synchronized ( this.objects )
		{
			// Keyed by the decimal string of the factory's hash code rather than by an ID.
			this.objects.put( String.valueOf( instance.hashCode() ), instance );
		}
		return instance;
	}
 final static private String interfaceName = "com.esri.arcgis.discovery.servicelib.UtilityObject";

	public UtilityObject createUtilityObject(String utilityObjectClassName, 
                                           Map<String, String> utilityObjectProperties)
            throws  RemoteException, AGSCapacityException, AGSException
	{
		try
		{
			if(!this.enabled)
      {
        throw new AGSCapacityException( ServiceLibLogCode.CONTEXT_DISABLED.message() );
      }
		}
		catch ( Exception e )
		{
			throw e;
		}
		Object instance = null;
		try
		{
			// Loads the class by its fully qualified name and creates it with its no-argument
			// constructor; a missing class, failing constructor or access error is wrapped in
			// AGSException.
			Class<?> cls = Class.forName( utilityObjectClassName );
			instance = cls.newInstance();
		}
		catch ( Exception e )
		{
			throw new AGSException( e );
		}
		try
		{
			// The check runs after construction, so a class that does not implement UtilityObject
			// still has its constructor run before this AGSCapacityException is thrown.
			if ( !( instance instanceof UtilityObject ) )
      {
        throw new AGSCapacityException( ServiceLibLogCode.INTERFACE_NOT_IMPL.params( interfaceName ).message() );
      }
		}
		catch ( Exception e )
		{
			throw e;
		}
		( (UtilityObject)instance ).init( utilityObjectProperties );
		this.objects.put( ( (UtilityObject)instance ).getID(), instance );

		return (UtilityObject)instance;
	}

	public synchronized boolean reserveCapacity() throws  AGSException,  RemoteException
	{
		try
		{
			// Uses equality rather than greater-or-equal; with maxCapacity 2, the first two calls
			// return true and the third returns false until release lowers the count.
			if ( !this.isEnabled()
					|| this.reservedCount.intValue() == this.maxCapacity.intValue() )
      {
        return false;
      }
      this.reservedCount.incrementAndGet();
      return true;
		}
		catch ( AGSException e )
		{
			throw e;
		}
	}

	public void release() throws  AGSException,  RemoteException
	{
		try
		{
			// The decrement and undo keep the count at zero on a surplus release: from 0 it drops
			// to -1, i is -1, and the count is put back to 0.
			int i = this.reservedCount.decrementAndGet();
			if ( i < 0 )
			{
				this.reservedCount.incrementAndGet();
			}
			// Both the last real release (1 to 0) and a surplus one (i of -1) shut down all
			// registered objects.
			if ( i <= 0 )
			{
				try
        {
          this.shutdownObjects();
        }
        catch ( Exception e )
        {
          throw e;
        }
			}
		}
		catch ( Exception e )
		{
			throw new AGSException( e );
		}
	}

	public void terminate()
      throws  AGSException,  RemoteException
	{
		this.release();
	}

	/**
	 * Remove object from the context.
	 *
	 * @param objectIdentifier key for the object to be removed
	 * @throws RemoteException
	 */
	public void removeObject(String objectIdentifier)
                 throws  RemoteException
	{
		this.objects.remove( objectIdentifier );
	}

	/**
	 * Shuts down every object held by this context.
	 */
	private void shutdownObjects()
    throws Exception
	{
		// The first failure is kept and rethrown after the loop, so one failing object does not
		// stop the rest from being shut down; later failures are dropped.
		Exception error = null;
		synchronized ( this.objects )
		{
			// Each type check has its own try, and continue is only reached after a successful
			// shutdown, so an object implementing more than one of these interfaces whose first
			// shutdown fails goes on to the next matching one.
			for ( Iterator<?> iterator = this.objects.values().iterator(); iterator.hasNext(); )
			{
				Object object = iterator.next();
				try
        {
          if ( object instanceof Service )
          {
            ( (Service)object ).shutdown();
            continue;
          }
        }
        catch ( Exception e )
        {
          error = error == null ? e : error;
        }
				try
        {
          if ( object instanceof UtilityObject )
          {
            ( (UtilityObject)object ).shutdown();
            continue;
          }
        }
        catch ( Exception e )
        {
          error = error == null ? e : error;
        }
				try
        {
          if ( object instanceof ConfigFactory )
          {
            ( (ConfigFactory)object ).shutdown();
            continue;
          }
        }
        catch ( Exception e )
        {
          error = error == null ? e : error;
        }
			}
		}
		if ( error != null )
		{
			throw error;
		}
	}

}
