package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.State;
import org.json.JSONObject;

/**
 * A service of the platform (e.g. the message bus) that runs beside the server on every machine,
 * defined by its JSON.
 */
public interface PlatformService {

	/** Takes the service's definition. */
	void initialize(JSONObject json);

	/** @return the service's id */
	String getId();

	/** @return the service's provider, e.g. RabbitMQ */
	String getProvider();

	/** @return the service's kind */
	PlatformServiceType getType();

	/** @return whether the service can be started */
	boolean supportsStart();

	/** @return whether the service can be stopped */
	boolean supportsStop();

	/** Starts the service on this machine. */
	State start() throws AdminException;

	/** Stops the service on this machine. */
	State stop() throws AdminException;

	/** @return the service's state on this machine */
	State status() throws AdminException;

	/** @return the service's definition */
	JSONObject toJSON(Object... args);

	/**
	 * Creates the service that a definition describes: the class of this package named by its provider
	 * (e.g. RabbitMQ), else an unknown one.
	 */
	static PlatformService fromJSON(JSONObject json) {
		// The provider must equal the simple name of a class in this package. A missing or
		// unmatched provider, a class with no no-argument constructor, or a class that is not a
		// PlatformService all fall back to UnknownPlatformService.
		PlatformService ps;
		try {
			ps = (PlatformService) Class.forName(PlatformService.class.getPackageName() + "." + json.optString("provider"))
					.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			ps = new UnknownPlatformService();
		}
		// Both paths are initialized, so even an unknown service keeps its definition and can
		// return it from toJSON.
		ps.initialize(json);
		return ps;
	}
}
