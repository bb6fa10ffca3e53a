package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.Response;

/**
 * Response object used during service startup only,
 * for communicating startup errors back
 * @exclude
 */
public class StartupResponse extends Response{

	private static final long serialVersionUID = 1L;
	
	private String startupErrors = null;

	public String getStartupErrors() {
		return startupErrors;
	}

	public void setStartupErrors(String startupErrors) {
		this.startupErrors = startupErrors;
	}

}
