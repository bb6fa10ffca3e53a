package com.esri.arcgis.discovery.servicelib.impl;

/**
 * A &lt;Response&gt; object that does not contain any data.
 *
 */

public class EmptyResponse extends com.esri.arcgis.discovery.Response
{
	
	/**
	 * No-argument constructor
	 */
	public EmptyResponse()
	{
		super();
	}

	private static final long serialVersionUID = 1L;

}
