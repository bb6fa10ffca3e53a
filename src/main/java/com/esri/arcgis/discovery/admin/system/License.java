package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;

import org.json.JSONObject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The licences that the key codes grant: the server's edition and level, its extensions and data
 * features, each with its expiration date.
 */
public class License
{
	/** The edition whose sites run only a few service and extension types. */
	public static final String EDITION_BASIC = "serverbasic";

	/**
	 * Only names and expiration dates are kept. The version, licence-name, count and data-type
	 * arguments are not stored.
	 */
	private String edition;
	private Date editionExpiration;
	private String level;
	/**
	 * Insertion order is kept. Re-adding a name replaces its date but keeps its position.
	 */
	private final Map<String, Date> extensions = new LinkedHashMap<String, Date>();
	private final Map<String, Date> dataFeatures = new LinkedHashMap<String, Date>();

	public void setEdition(String name, Date expiration, String version)
	{
		edition = name;
		editionExpiration = expiration;
	}

	/**
	 * The level's expiration is not stored, so only the edition's expiration is ever checked.
	 */
	public void setLevel(String name, Date expiration, String version)
	{
		level = name;
	}

	public void setExtension(String name, Date expiration, String version, String licenseName)
	{
		extensions.put(name, expiration);
	}

	public void setDataFeature(String name, Date expiration, String version, String count, String dataTypes)
	{
		dataFeatures.put(name, expiration);
	}

	public String getEdition()
	{
		return edition;
	}

	public String getLevel()
	{
		return level;
	}

	public boolean isEditionBasic()
	{
		return EDITION_BASIC.equals(edition);
	}

	public boolean isEditionExpired()
	{
		// A missing expiration counts as expired. A licence parsed from JSON without
		// editionExpiration therefore fails checkLicense.
		return editionExpiration == null || editionExpiration.before(new Date());
	}

	/** @return the edition (its expiration in ms) and the level, the form in which machines send a licence */
	public static JSONObject toJSON(License license)
	{
		// putOpt skips null values, so absent fields are left out. The expiration is written as
		// milliseconds since the epoch.
		return new JSONObject().putOpt("edition", license.edition).putOpt("level", license.level)
				.putOpt("editionExpiration", license.editionExpiration == null ? null : license.editionExpiration.getTime());
	}

	/** @return the licence written by {@link #toJSON(License)} */
	public static License fromJSONString(String json)
	{
		JSONObject o = new JSONObject(json);
		License license = new License();
		// Only edition, level and the edition expiration round-trip. Extensions and data features
		// are lost.
		license.setEdition(o.optString("edition", null), o.has("editionExpiration") ? new Date(o.getLong("editionExpiration")) : null, null);
		license.setLevel(o.optString("level", null), null, null);
		return license;
	}

	/**
	 * @throws AdminException if the key codes grant no edition, or an expired one
	 */
	public void checkLicense() throws AdminException
	{
		// A missing edition is reported before expiry is checked, so each case gets its own
		// message.
		if (edition == null)
			throw new AdminException(AgsadminLogCode.SERVER_NOT_LICENSED.message());
		if (isEditionExpired())
			throw new AdminException(AgsadminLogCode.UNLICENSED_MACHINE.message());
	}
}
