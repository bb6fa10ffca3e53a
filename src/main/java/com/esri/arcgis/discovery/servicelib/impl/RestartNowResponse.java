/*
 * Response that carries a reason string, which callers read back through getReason.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.Response;

/**
 * @exclude
 */
public class RestartNowResponse extends Response{

	private static final long serialVersionUID = 1L;
	
	private static final String DEFAULT_REASON = "Unknown";
	
	private String reason = DEFAULT_REASON;

	public RestartNowResponse(String reason) {
		super();
		// This always replaces the "Unknown" default, so passing null leaves the reason null.
		this.reason = reason;
	}
	
	public String getReason() {
		return this.reason;
	}
}
