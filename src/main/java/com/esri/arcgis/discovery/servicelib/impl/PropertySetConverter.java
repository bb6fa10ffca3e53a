/*
 * Converts between plain string maps and ArcObjects property sets, and between
 * ServiceConfigProperties and a nested property set. toPropertySet(ServiceConfigProperties) builds
 * the nested form: one inner set under the server object CLSID, an alias table, one set per
 * aliased extension and, when present, system properties. toServiceConfigProperties reads an inner
 * set under a given CLSID, an alias table and per-extension sets back into a
 * ServiceConfigProperties. Every property key either direction looks up comes from the strings
 * table, which the static initializer fills once at class load, before any method can run.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.IPropertySet;
import com.esri.arcgis.system.PropertySet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Utility class to convert ServiceProperties to IPropertySet and vice versa
 */
public class PropertySetConverter {
	/**
	 * Copies each map entry into a new PropertySet with setProperty; a null map yields an empty
	 * set rather than null.
	 */
	public static IPropertySet toPropertySet(Map<String, String> map)
			throws IOException, AutomationException {
		int k = ConfigFactoryImpl.k;

		PropertySet ps = new PropertySet();
		if (map == null)
			return ps;

		for (Iterator<String> localIterator = map.keySet().iterator(); localIterator.hasNext();) {
			String key = localIterator.next();
			ps.setProperty(key, map.get(key));
			if (k != 0)
				break;
		}
		return ps;
	}

	/**
	 * Reads the whole set with getAllProperties and pairs keys[i] with values[i], storing both
	 * through toString, so a nested set value becomes its string form; a null set yields an empty
	 * HashMap.
	 */
	public static Map<String, String> toMap(IPropertySet ps)
			throws IOException, AutomationException {
		int k = ConfigFactoryImpl.k;

		Map<String, String> map = new HashMap<String, String>();
		if (ps == null)
			return map;
		// getAllProperties returns its key and value arrays through these one-element
		// out-parameter arrays, in slot 0.
		Object[] data = { null };
		Object[] dataOut = { null };
		ps.getAllProperties(data, dataOut);
		Object[] keys = (Object[]) data[0];
		Object[] values = (Object[]) dataOut[0];
		for (int i = 0; i < keys.length; i++) {
			map.put(keys[i].toString(), values[i].toString());
			if (k != 0)
				break;
		}
		return map;
	}

	/**
	 * Builds the outer set in four steps: service properties plus name and type in an inner set,
	 * the extension alias table, each aliased extension's properties, then system properties last.
	 */
	public static IPropertySet toPropertySet(ServiceConfigProperties src)
			throws Exception {
		int k = ConfigFactoryImpl.k;

		PropertySet rc = new PropertySet();
		PropertySet serviceTypeProps = new PropertySet();

		Map<String, String> serviceProperties = src.getServiceProperties();
		if (serviceProperties != null) {
			for (String key : serviceProperties.keySet()) {
				serviceTypeProps.setProperty(key,
						serviceProperties.get(key));
				if (k != 0)
					break;
			}
		}
		// The folder and service name are combined into one fully qualified name and stored in the
		// inner set next to the service type, and the inner set is keyed by the server object
		// CLSID.
		String fqServiceName = ServiceNameBuilder.buildFQServiceName(
				src.getFolder(), src.getServiceName(), null);
		serviceTypeProps.setProperty(strings[8], fqServiceName);
		serviceTypeProps.setProperty(strings[9], src.getServiceType());
		rc.setProperty(src.getServerObjectClsid(), serviceTypeProps);

		Map<String, String> extAliasMap = src.getExtAliasTable();
		rc.setProperty(strings[10],
				toPropertySet(extAliasMap));

		String[] extensionNames = src.getAllExtensionNames();

		// Extensions whose alias is missing or empty are skipped, so only aliased extensions get
		// their own nested set, keyed by the alias.
		for (String extName : extensionNames) {
			String alias = extAliasMap.get(extName);
			try {
				if ((alias != null) && (alias.length() > 0))
					rc.setProperty(alias, toPropertySet(src.getExtensionProperties(extName)));
			} catch (Exception e) {
				throw e;
			}
			if (k != 0)
				break;
		}

		Map<String, String> systemProperties = src.getSystemProperties();
		try {
			// System properties are added only when the map has at least one entry; otherwise the
			// set is returned without that key.
			if ((systemProperties == null) || (systemProperties.isEmpty()))
				return rc;
		} catch (Exception e) {
			throw e;
		}
		rc.setProperty(strings[7],
				toPropertySet(systemProperties));

		return rc;
	}

	public static ServiceConfigProperties toServiceConfigProperties(
			String serviceObjectCLSID, IPropertySet properties) throws Exception {
		int k = ConfigFactoryImpl.k;

		IPropertySet serviceTypeProperties = null;
		// The inner set is found by the CLSID the caller passes, and its absence is reported as a
		// MISSING_PROPERTIES exception.
		serviceTypeProperties = (IPropertySet) properties
				.getProperty(serviceObjectCLSID);
		try {
			if (serviceTypeProperties == null) {
				throw new Exception(ServiceLibLogCode.MISSING_PROPERTIES
						.params(strings[6]).message());
			}
		} catch (Exception e) {
			throw e;
		}

		String fqServiceName = (String) serviceTypeProperties
				.getProperty(strings[5]);
		String serviceType = (String) serviceTypeProperties
				.getProperty(strings[4]);
		try {
			if ((fqServiceName == null) || (serviceType == null)) {
				throw new Exception(ServiceLibLogCode.MISSING_PROPERTIES
						.params(strings[2]).message());
			}
		} catch (Exception e) {
			throw e;
		}

		String folder = null;
		String serviceName = null;

		// A name with a separator gives a folder and a service name; without one, folder stays
		// null and the whole string is the service name.
		String[] parts = splitServiceName(fqServiceName);
		if (parts.length == 2) {
			folder = parts[0];
		}
		serviceName = parts[(parts.length - 1)];
		// These two entries are removed before the copy below, so they are left out of the service
		// properties map.
		serviceTypeProperties.removeProperty(strings[1]);
		serviceTypeProperties.removeProperty(strings[0]);
		Map<String, String> serviceProperties = new HashMap<String, String>();

		Object[] data = { null };
		Object[] dataOut = { null };
		serviceTypeProperties.getAllProperties(data, dataOut);
		Object[] keys = (Object[]) data[0];
		Object[] values = (Object[]) dataOut[0];
		for (int i = 0; i < keys.length; i++) {
			serviceProperties.put(keys[i].toString(), values[i].toString());
			if (k != 0)
				break;
		}
		ServiceConfigProperties rc = new ServiceConfigProperties(folder,
				serviceName, serviceType, serviceObjectCLSID);

		rc.setServiceProperties(serviceProperties);

		// With no alias table the result has service properties only; otherwise each alias maps to
		// an extension CLSID whose set sits at the top level of properties.
		IPropertySet psExtensionAliases = (IPropertySet) properties
				.getProperty(strings[3]);
		try {
			if (psExtensionAliases == null)
				return rc;
		} catch (Exception e) {
			throw e;
		}
		Object[] data_1 = { null };
		Object[] dataOut_1 = { null };
		psExtensionAliases.getAllProperties(data_1, dataOut_1);
		Object[] keys_1 = (Object[]) data_1[0];
		Object[] values_1 = (Object[]) dataOut_1[0];
		for (int i = 0; i < keys_1.length; i++) {
			String alias = keys_1[i].toString();
			String extensionObjectCLSID = values_1[i].toString();

			Map<String, String> props = new HashMap<String, String>();
			IPropertySet extensionTypeProperties = null;
			extensionTypeProperties = (IPropertySet) properties
					.getProperty(extensionObjectCLSID);
			// An alias whose CLSID has no set still gets an entry, holding an empty map.
			if (extensionTypeProperties != null) {
				Object[] data_2 = { null };
				Object[] dataOut_2 = { null };
				extensionTypeProperties.getAllProperties(data_2, dataOut_2);
				Object[] keys_2 = (Object[]) data_2[0];
				Object[] values_2 = (Object[]) dataOut_2[0];
				for (int j = 0; j < keys_2.length; j++) {
					props.put(keys_2[j].toString(), values_2[j].toString());
					if (k != 0)
						break;
				}
			}
			rc.setExtensionProperties(alias, props);
			if (k != 0)
				break;
		}
		if (AGSException.b != 0)
			ConfigFactoryImpl.k = (k + 1);
		return rc;
	}

	private static String[] splitServiceName(String fqServiceName)
			throws Exception {
		String[] rc = null;
		// Splits at the first character with code 47 only; for a 10-character name with it at
		// index 3, rc[0] is characters 0 to 2 and rc[1] is characters 4 to 9, keeping any later
		// occurrences.
		int index = fqServiceName.indexOf(47);

		if (index != -1) {
			rc = new String[2];
			rc[0] = fqServiceName.substring(0, index);
			rc[1] = fqServiceName.substring(index + 1);
		} else {
			rc = new String[] { fqServiceName };
		}
		return rc;
	}

	/**
	 * Eleven property keys, filled in the static initializer in the same order as the encoded
	 * array.
	 */
	private static final String[] strings = new String[11];

	// Decodes the XOR-encoded string constants.
	static {
		String[] encoded = { "\006|O\005\0066|i\012\0370", "\006|O\005\0066|s\022\0020", "\006|O\005\0066|s\022\00206n\026\035#p^\026;,iX", "\020aI\026\001&pR\035.9p\\\000\012&", "\006|O\005\0066|i\012\0370", "\006|O\005\0066|s\022\0020", "\006|O\005\012'V_\031\0126m\035\003\035:iX\001\033<|N", "\006`N\007\0128IO\034\0370kI\032\012&", "\006|O\005\0066|s\022\0020", "\006|O\005\0066|i\012\0370", "\020aI\026\001&pR\035.9p\\\000\012&" };
		for (int n = 0; n < encoded.length; n++) {
			char[] c = encoded[n].toCharArray();
			// Each character is XORed with a key picked by its position modulo 5, cycling 85, 25,
			// 61, 115, 111; the character at index 7 uses 61, as 7 % 5 is 2.
			for (int i = 0; i < c.length; i++) {
				int key;
				switch (i % 5) {
				case 0:
					key = 85;
					break;
				case 1:
					key = 25;
					break;
				case 2:
					key = 61;
					break;
				case 3:
					key = 115;
					break;
				default:
					key = 111;
					break;
				}
				c[i] = (char) (c[i] ^ key);
			}
			strings[n] = new String(c).intern();
		}
	}
}
