package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.UtilityObject;

import java.util.Map;

/**
 * Base of the identity stores that delegate to a .NET provider. The provider is a utility object in a
 * high-isolation server context of its own, created on the first request with the store's properties.
 */
public abstract class DotNetStoreBase
{
	private ServerContext context = null;
	private UtilityObject provider = null;

	/**
	 * @return the class name of the provider's utility object
	 */
	public abstract String getProviderClassName();

	/**
	 * @return the properties the provider is created with
	 */
	public abstract Map<String, String> getProperties();

	/**
	 * Sends a request to the provider, creating the provider first if needed.
	 * @param request the request
	 * @return the provider's response
	 * @throws Exception if the provider cannot be created or fails the request
	 */
	protected synchronized Object handleRequest(Request request) throws Exception
	{
		// The context and provider are created lazily and kept until cleanup. Because the method
		// is synchronized, concurrent first requests create only one context and one provider.
		if (context == null)
		{
			context = ServerContextFactory.createContext(ServerContextType.HIGH_ISOLATION, 1,
					EsriProductCode.SERVER, null, null);
		}
		if (provider == null)
		{
			// Properties are read only when the provider is created. A change to them after the
			// first request reaches the provider only after cleanup clears it.
			provider = context.createUtilityObject(getProviderClassName(), getProperties());
		}
		return provider.handleRequest(request);
	}

	/**
	 * Shuts the provider down and ends its server context.
	 * @throws Exception if either fails
	 */
	public synchronized void cleanup() throws Exception
	{
		// The provider is shut down before its context ends. Each field is reset to null, so the
		// next request builds both again. If shutdown throws, the context is not terminated.
		if (provider != null)
		{
			provider.shutdown();
			provider = null;
		}
		if (context != null)
		{
			context.terminate();
			context = null;
		}
	}
}
