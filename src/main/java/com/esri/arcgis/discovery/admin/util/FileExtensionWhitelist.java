/*
 * Checks that a file name ends in an allowed extension. The constructor parses a comma-separated
 * default list once. Each call to assertValidExtension then reads a named system property, and
 * when that property is present its list replaces the defaults for that call.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.system.SystemProperties;

import java.util.HashSet;

public class FileExtensionWhitelist {

	private HashSet<String> extensions;
	private String systemPropertyName;

	public FileExtensionWhitelist(String defaultWhitelist,
								  String systemPropertyKey){
		this.extensions = parseExtensions(defaultWhitelist);
		this.systemPropertyName = systemPropertyKey;
	}

	private static HashSet<String> parseExtensions(String extensionList){
		HashSet<String> extSet = new HashSet<String> ();

		if (extensionList!=null) {
			String[] extArray = extensionList.split(",");
			for (String ext : extArray) {
				// Blank entries are skipped and kept entries are trimmed and lowercased, so " ZIP,
				// ,csv" gives {"zip","csv"}; a null list gives an empty set, which rejects every
				// name.
				if (!ext.trim().equals("")) {
					extSet.add(ext.trim().toLowerCase());
				}
			}
		}

		return extSet;
	}
	
	public void assertValidExtension(String itemName) throws AdminException {
		int idx = itemName.lastIndexOf('.');
		
		// A name with no dot, or ending in one such as "data.", is rejected; "a.tar.gz" is checked
		// only as "gz".
		if (idx < 0 || idx == (itemName.length()-1))
			throw new AdminException(AgsadminLogCode.ITEMS_BLOCKED_BY_ADMIN.message());
		
		String extension = itemName.substring(idx+1).toLowerCase();
		HashSet<String> extSet = FileExtensionWhitelist.getExtListFromSystem(systemPropertyName, extensions);
		if (extSet.contains(extension)==false)
			throw new AdminException(AgsadminLogCode.ITEMS_BLOCKED_BY_ADMIN.message());
	}
	
	public static HashSet<String> getExtListFromSystem(String systemPropertyName, HashSet<String> defaultSet) throws AdminException{
		SystemProperties systemProperties = SiteManager.getInstance().getSystemManager().getProperties();
		String extString = null;
		if (systemProperties != null){
			if (systemProperties.has(systemPropertyName)) {
				extString = systemProperties.getString(systemPropertyName);
				// The property list takes the place of the defaults rather than adding to them,
				// and the stored default set is left unchanged.
				defaultSet = FileExtensionWhitelist.parseExtensions(extString);
			}
		}
		return defaultSet;
	}
}
