package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.RequestTarget;

/**
 * A request to be processed to perform shutdown
 * @exclude
 */
public class ShutdownRequest extends Request{

	private static final long serialVersionUID = 1L;
	
	public ShutdownRequest() {
		super(RequestTarget.SERVER_OBJECT);
	}
}
