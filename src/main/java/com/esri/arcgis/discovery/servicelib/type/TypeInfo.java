/*
 * Holds the descriptive record of a type (name, display name, description, class IDs, upload
 * limits, a private flag and four string-keyed property maps) and converts it between DOM elements
 * and JSON. A subclass supplies the root tag name, and the parsing constructor walks the child
 * elements of a given element, fills the fields, and fails if no name was found. toJSON and
 * toXMLElement read the fields back through the getters, so both emit the result of getTypeCLSID
 * rather than the raw stored type ID. Tag names and JSON keys come from a static table built
 * through decrypt when the class loads. A public static flag, shared by all instances, limits how
 * many entries of each property map toXMLElement writes.
 */
package com.esri.arcgis.discovery.servicelib.type;

import org.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Abstract with only protected constructors, so instances come from subclasses, each of which must
 * pass a root tag name.
 */
public abstract class TypeInfo {

	public static final String TAG_NAME = "Name";
	public static final String TAG_DESCRIPTION = "Description";
	public static final String TAG_DISPLAYNAME = "DisplayName";
	public static final String TAG_CLSID = "CLSID";
	public static final String TAG_PROGID = "ProgID";
	public static final String TAG_CFG_FACTORY_CLSID = "ConfigFactoryCLSID";
	public static final String TAG_OBJ_FACTORY_CLSID = "ObjectFactoryCLSID";
	public static final String TAG_PRIVATE = "Private";
	public static final String TAG_INFO = "Info";
	public static final String TAG_PROPERTIES = "Properties";
	public static final String TAG_OBJ_PROPERTIES = "ObjectProperties";
	public static final String TAG_RESOURCES = "Resources";
	public static final String TAG_ALL_WEB_CAPABILITES = "AllWebCapabilities";
	public static final String TAG_ALLOWED_UPLOAD_FILE_TYPES = "AllowedUploadFileTypes";
	public static final String TAG_MAX_UPLOAD_FILE_SIZE = "MaxUploadFileSize";
	public static final String TAG_PARENT_SERVICE_TYPE = "ParentServiceType";

	public static final String ATTR_FILE = "file";

	private String rootTagName = null;
	private String name = null;
	private String description = null;
	private String displayName = null;
	private String typeCLSID = null;
	private String configFactoryCLSID = null;
	private String objectFactoryCLSID = null;
	private boolean isPrivate = false;
	/**
	 * Stays -1 unless set or parsed, and both toJSON and toXMLElement still emit it in that case.
	 */
	private long maxUploadFileSize = -1L;
	private String allowedUploadFileTypes = null;

	/**
	 * Each map starts empty. The parsing constructor replaces a whole map with the result of
	 * XMLUtil.extractProperties instead of merging into it, so if the matching element appears
	 * twice only the last one counts.
	 */
	private Map<String, String> infoProperties = new HashMap<String, String>();
	private Map<String, String> typeProperties = new HashMap<String, String>();
	private Map<String, String> resourceProperties = new HashMap<String, String>();
	/**
	 * Filled only through setObjectProperty; neither the parsing constructor, toJSON nor
	 * toXMLElement touches it.
	 */
	private Map<String, PropertyInfo> objectProperties = new HashMap<String, PropertyInfo>();

	/**
	 * Static and public, so one value is shared by every instance. toXMLElement reads it once per
	 * call and may invert it before returning.
	 */
	public static boolean breakAfterFirst = false;
	
	protected TypeInfo(String rootTagName) {
		Args.checkForNull(rootTagName);
		this.rootTagName = rootTagName;
	}

	/**
	 * Only the direct children of je are examined, and text, comment and other non-element nodes
	 * are skipped. Each child's tag is compared case-insensitively against table entries in a
	 * fixed order, and the first match wins through continue. An unmatched tag is ignored, and a
	 * later child with a matching tag overwrites the value from an earlier one.
	 */
	protected TypeInfo(String rootTagName, Element je) throws Exception {
		this(rootTagName);
		Args.checkForNull(je);

		// Extract all defined elements.
		NodeList nodes = je.getChildNodes();
		Node node = null;
		Element childElem = null;
		for (int i = 0; i < nodes.getLength(); i++) {
			try {
				node = nodes.item(i);
			} catch (Exception e) {
				throw e;
			}

			try {
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					 
				} else
					continue;

			} catch (Exception e) {
				throw e;
			}

			// The cast holds because every non-element node was skipped above.
			childElem = (Element) node;

			try {
				if (childElem.getTagName().equalsIgnoreCase(strings[24])) {
					name = childElem.getTextContent();
					continue;
				}

			} catch (Exception e) {
				throw e;
			}

			try {
				if (childElem.getTagName().equalsIgnoreCase(strings[18])) {
					displayName = childElem.getTextContent();
					continue;
				}

			} catch (Exception e) {
				throw e;
			}

			try {
				// This entry and entry 12 below both assign typeCLSID, so whichever matching child
				// comes last in document order decides its value.
				if (childElem.getTagName().equalsIgnoreCase(strings[16])) {
					typeCLSID = childElem.getTextContent();
					continue;
				}

			} catch (Exception e) {
				throw e;
			}

			try {
				if (childElem.getTagName().equalsIgnoreCase(strings[14])) {
					description = childElem.getTextContent();
					continue;
				}

			} catch (Exception e) {
				throw e;
			}

			try {
				if (childElem.getTagName().equalsIgnoreCase(strings[12])) {
					typeCLSID = childElem.getTextContent();
					continue;
				}

			} catch (Exception e) {
				throw e;
			}

			try {
				if (childElem.getTagName().equalsIgnoreCase(
						strings[13])) {
					configFactoryCLSID = childElem.getTextContent();
					continue;
				}

			} catch (Exception e) {
				throw e;
			}

			
			try {
				if (childElem.getTagName().equalsIgnoreCase(
						strings[17])) {
					objectFactoryCLSID = childElem.getTextContent();
					continue;
				}

			} catch (Exception e) {
				throw e;
			}

			try {
				if (childElem.getTagName().equalsIgnoreCase(
						strings[19])) {
					allowedUploadFileTypes = childElem.getTextContent();
					continue;
				}

			} catch (Exception e) {
				throw e;
			}

			try {
				if (childElem.getTagName()
						.equalsIgnoreCase(strings[15])) {
					// Long.parseLong does not trim, so whitespace or non-numeric text throws
					// NumberFormatException out of the constructor. For example, "1048576" parses
					// to 1048576, but " 10" fails.
					maxUploadFileSize = Long.parseLong(childElem
							.getTextContent());
					continue;
				}

			} catch (Exception e) {
				throw e;
			}

			try {
				if (childElem.getTagName().equalsIgnoreCase(strings[20])) {
					infoProperties = XMLUtil.extractProperties(childElem
							.getChildNodes());
					continue;
				}

			} catch (Exception e) {
				throw e;
			}

			try {
				if (childElem.getTagName().equalsIgnoreCase(strings[22])) {
					typeProperties = XMLUtil.extractProperties(childElem
							.getChildNodes());
					continue;
				}

			} catch (Exception e) {
				throw e;
			}

			try {
				if (childElem.getTagName().equalsIgnoreCase(strings[21])) {
					resourceProperties = XMLUtil.extractProperties(childElem
							.getChildNodes());
					continue;
				}

			} catch (Exception e) {
				throw e;
			}

			try {
				if (childElem.getTagName().equalsIgnoreCase(strings[23])) {
					// Boolean.parseBoolean never throws. Only "true" in any letter case gives
					// true, and other text such as "yes" or "1" gives false. No continue is needed
					// because this is the last check.
					isPrivate = Boolean.parseBoolean(childElem.getTextContent());
				}

			} catch (Exception e) {
				throw e;
			}
		}

		try {
			// This runs after every child has been seen, so the name element may appear anywhere.
			// If no child matched the name entry, construction fails with an Exception whose
			// message comes from the table.
			if (name != null) {
			} else
				throw new Exception(strings[11]);
		} catch (Exception e) {
			throw e;
		}
	}

	public String getResourceProperty(String name) {
		return resourceProperties.get(name);
	}

	public void setResourceProperty(String name, String value) {
		resourceProperties.put(name, value);
	}

	/**
	 * Returns a new HashMap on each call, so callers can change the result without affecting this
	 * instance; the setter is the only way to change the stored map.
	 */
	public Map<String, String> getAllResourceProperties() {
		Map<String, String> rProps = new HashMap<String, String>(
				resourceProperties);
		return rProps;
	}

	public String getInfoProperty(String name) {
		return infoProperties.get(name);
	}

	public void setInfoProperty(String name, String value) {
		infoProperties.put(name, value);
	}

	public Map<String, String> getAllInfoProperties() {
		Map<String, String> iProps = new HashMap<String, String>(infoProperties);
		return iProps;
	}

	public void setTypeProperty(String name, String value) {
		typeProperties.put(name, value);
	}

	public String getTypeProperty(String name) {
		return typeProperties.get(name);
	}

	public Map<String, String> getAllTypeProperties() {
		Map<String, String> sProps = new HashMap<String, String>(
				typeProperties);
		return sProps;
	}

	public void setObjectProperty(String name, PropertyInfo pi) {
		objectProperties.put(name, pi);
	}
	
	public PropertyInfo getObjectProperty(String name) {
		return objectProperties.get(name);
	}

	/**
	 * The copy is shallow: its PropertyInfo values are the same objects held here, so changing one
	 * through the result changes it here too.
	 */
	public Map<String, PropertyInfo> getAllObjectProperties() {
		Map<String, PropertyInfo> oProps = new HashMap<String, PropertyInfo>(
				objectProperties);
		return oProps;
	}

	public String getRootTagName() {
		return rootTagName;
	}

	public long getMaxUploadFileSize() {
		return maxUploadFileSize;
	}

	public void setMaxUploadFileSize(long maxUploadFileSize) {
		this.maxUploadFileSize = maxUploadFileSize;
	}

	public String getAllowedUploadFileTypes() {
		return allowedUploadFileTypes;
	}

	public void setAllowedUploadFileTypes(String allowedUploadFileTypes) {
		this.allowedUploadFileTypes = allowedUploadFileTypes;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getTypeCLSID() {
		// A non-empty object factory ID takes precedence over the stored type ID and gets '*'
		// appended. For example, with objectFactoryCLSID "ABC" this returns "ABC*" even when
		// typeCLSID is set. A null or empty factory ID falls through to typeCLSID, which may
		// itself be null.
		if(objectFactoryCLSID != null && !objectFactoryCLSID.isEmpty()){
			return objectFactoryCLSID + '*';
		} 
		
		return typeCLSID;
	}

	public void setTypeCLSID(String typeCLSID) {
		this.typeCLSID = typeCLSID;
	}

	public String getConfigFactoryCLSID() {
		return configFactoryCLSID;
	}

	public void setConfigFactoryCLSID(String clsid) {
		this.configFactoryCLSID = clsid;
	}
	
	public String getObjectFactoryCLSID() {
		return objectFactoryCLSID;
	}

	public void setObjectFactoryCLSID(String clsid) {
		this.objectFactoryCLSID = clsid;
	}

	public boolean isPrivate() {
		return isPrivate;
	}

	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		// org.json's put removes the key when the value is null, so a null name, display name,
		// type ID or description leaves that key out. The two factory IDs are guarded explicitly
		// instead.
		json.put(strings[29], getName());
		json.put(strings[31], getDisplayName());
		json.put(strings[26], getTypeCLSID());
		json.put(strings[27], getDescription());
		String factoryCLSID = getConfigFactoryCLSID();
		if (factoryCLSID != null)
			json.put(strings[25], factoryCLSID);

		// putOpt skips only nulls, and the boxed long is never null, so the size key is always
		// present, holding -1 when unset.
		json.putOpt(strings[34], getMaxUploadFileSize());
		// AllowedUploadFileTypes is NOT mandatory.
		json.putOpt(strings[30], getAllowedUploadFileTypes());
	
		// ObjectFactoryCLSID is optional.
		factoryCLSID = getObjectFactoryCLSID();
		if (factoryCLSID != null)
			json.put(strings[32], factoryCLSID);
		
		// The three maps go in as nested objects, each present even when empty. objectProperties
		// is not included.
		Map<String, String> props = getAllTypeProperties();
		json.put(strings[28], new JSONObject(props));

		props = getAllInfoProperties();
		json.put(strings[33], new JSONObject(props));

		props = getAllResourceProperties();
		json.put(strings[35], new JSONObject(props));

		return json;
	}

	public Element toXMLElement(Document doc) throws Exception {
		// The static flag is copied once so that all three loops below use the same setting, even
		// though the flag may change at the end of this call.
		boolean breakEarly = breakAfterFirst;
		// The element is created by doc, but this method never appends it to doc; it is only
		// returned.
		Element element = doc.createElement(rootTagName);
		XMLUtil.createChildElement(element, strings[1], getName());
		XMLUtil.createChildElement(element, strings[10],
				getDisplayName());

		// getTypeCLSID returns the ObjectFactoryCLSID (with a trailing '*')
		// in place of the TypeCLSID when one is set.
		XMLUtil.createChildElement(element, strings[9], getTypeCLSID());
		XMLUtil.createChildElement(element, strings[5],
				getDescription());
		// The size is written as decimal text, "-1" when unset.
		XMLUtil.createChildElement(element, strings[7],
				String.valueOf(getMaxUploadFileSize()));
		XMLUtil.createChildElement(element, strings[6],
				getAllowedUploadFileTypes());

		String factoryCLSID = getConfigFactoryCLSID();
		try {
			if (factoryCLSID != null) {
				XMLUtil.createChildElement(element, strings[0],
						factoryCLSID);
			}

		} catch (Exception e) {
			throw e;
		}

		// ObjectFactoryCLSID is NOT mandatory.
		factoryCLSID = getObjectFactoryCLSID();
		try {
			if (factoryCLSID != null) {
				XMLUtil.createChildElement(element, strings[3],
						factoryCLSID);
			}

		} catch (Exception e) {
			throw e;
		}

		
		// Each property container is created even when its map is empty, and each entry becomes a
		// child element whose tag is the property key.
		Element docProp = XMLUtil.createChildElement(element, strings[4], null);
		Map<String, String> props = getAllTypeProperties();
		for (Map.Entry<String, String> prop : props.entrySet()) {
			XMLUtil.createChildElement(docProp, prop.getKey(), prop.getValue());
			// With breakEarly set, only the first entry in HashMap iteration order is written.
			// That order is not defined, so which entry is kept cannot be predicted from the map
			// contents.
			if(breakEarly)
				break;
		}
		
		docProp = XMLUtil.createChildElement(element, strings[8], null);
		props = getAllInfoProperties();
		for (Map.Entry<String, String> prop : props.entrySet()) {
			XMLUtil.createChildElement(docProp, prop.getKey(), prop.getValue());
			if(breakEarly)
				break;
		}
		
		docProp = XMLUtil.createChildElement(element, strings[2], null);
		props = getAllResourceProperties();
		for (Map.Entry<String, String> prop : props.entrySet()) {
			XMLUtil.createChildElement(docProp, prop.getKey(), prop.getValue());
			if(breakEarly)
				break;
		}

		// When the field b of AGSException is zero, the shared flag is left unchanged.
		if (AGSException.b == 0) {
			return element;
		}

		// Otherwise the flag is inverted, so the next toXMLElement call on any instance uses the
		// opposite setting from this one.
		breakAfterFirst = !breakEarly;
		return element;
	}
	
	// Reverses the XOR encoding of the string table entries.
	private static String decrypt(String str) {
		// Each char is XORed with a key chosen by its index modulo 5, so the key sequence repeats
		// every five characters. Because XOR is its own inverse, running the routine on its output
		// gives back the input. The result is interned, so equal entries share one String
		// instance.
		char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 26;
				break;
			case 1:
				key = 127;
				break;
			case 2:
				key = 59;
				break;
			case 3:
				key = 103;
				break;
			default:
				key = 67;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Built once during class initialization, and the indexes used above refer to positions in
	 * this array. Several positions hold identical encoded text, so reordering entries changes
	 * which tag or key each use refers to.
	 */
	private static final String[] strings = new String[]{decrypt("Y\020U\001*}9Z\0047u\015B$\017I6\177"), decrypt("T\036V\002"), decrypt("H\032H\0106h\034^\024"), decrypt("U\035Q\002 n9Z\0047u\015B$\017I6\177"), decrypt("J\015T\027&h\013R\0020"), decrypt("^\032H\0041s\017O\016,t"), decrypt("[\023W\0104\177\033n\027/u\036_!*v\032o\0363\177\014"), decrypt("W\036C23v\020Z\003\005s\023^4*`\032"), decrypt("S\021]\010"), decrypt("Y3h.\007"), decrypt("^\026H\027/{\006u\006.\177"), decrypt("N\006K\002c~\032]\016-s\013R\010-:\027Z\024ct\020\033)\"w\032\033\002/\177\022^\01174"), decrypt("J\015T\000\012^"), decrypt("Y\020U\001*}9Z\0047u\015B$\017I6\177"), decrypt("^\032H\0041s\017O\016,t"), decrypt("W\036C23v\020Z\003\005s\023^4*`\032"), decrypt("Y3h.\007"), decrypt("U\035Q\002 n9Z\0047u\015B$\017I6\177"), decrypt("^\026H\027/{\006u\006.\177"), decrypt("[\023W\0104\177\033n\027/u\036_!*v\032o\0363\177\014"), decrypt("S\021]\010"), decrypt("H\032H\0106h\034^\024"), decrypt("J\015T\027&h\013R\0020"), decrypt("J\015R\021\"n\032"), decrypt("T\036V\002"), decrypt("y\020U\001*}9Z\0047u\015B$\017I6\177"), decrypt("y\023H\016'"), decrypt("~\032H\0041s\017O\016,t"), decrypt("j\015T\027&h\013R\0020"), decrypt("t\036V\002"), decrypt("{\023W\0104\177\033n\027/u\036_!*v\032o\0363\177\014"), decrypt("~\026H\027/{\006u\006.\177"), decrypt("u\035Q\002 n9Z\0047u\015B$\017I6\177"), decrypt("s\021]\010"), decrypt("w\036C23v\020Z\003\005s\023^4*`\032"), decrypt("h\032H\0106h\034^\024")};

}
