package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.RequestTarget;

/**
 * Request without a payload, used to keep a target alive.
 *
 */

public class KeepAliveRequest extends com.esri.arcgis.discovery.Request
{
	
	/**
	 * Constructor.
	 * @param scope target of the request
	 */
	public KeepAliveRequest(RequestTarget scope)
	{
		super(scope);
	}

	private static final long serialVersionUID = 1L;
}
