/*
 * A PlatformService that does nothing: initialize ignores its input, getId, getProvider, getType
 * and toJSON return null, both support flags are false, and start, stop and status report
 * State.UNKNOWN without throwing.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.State;
import org.json.JSONObject;

public class UnknownPlatformService implements PlatformService {

	@Override
	public void initialize(JSONObject obj) {
	}
	
	@Override
	public String getId() {
		return null;
	}

	@Override
	public String getProvider() {
		return null;
	}

	@Override
	public PlatformServiceType getType() {
		return null;
	}

	@Override
	public boolean supportsStart() {
		return false;
	}

	@Override
	public boolean supportsStop() {
		return false;
	}

	@Override
	public State start() throws AdminException {
		return State.UNKNOWN;
	}

	@Override
	public State stop() throws AdminException {
		return State.UNKNOWN;
	}

	@Override
	public State status() throws AdminException {
		return State.UNKNOWN;
	}

	@Override
	public JSONObject toJSON(Object... arg) {
		return null;
	}
}
