package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.XMLUtil;
import com.esri.arcgis.discovery.util.XPathQueryBuilder;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Collection of properties to define the ServerObject configuration.
 *
 */
public class ServiceConfigProperties implements Serializable {
	/**
	 * Instances cross RMI in createService, so the serial form must stay compatible on both sides.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Null stands for the root folder: the constructor stores null, "" and "/" all as null.
	 */
	private String folder = null;
	private String serviceName = null;
	private String serviceType = null;
	private String serviceCapabilities = null;
	private String serverObjectClsid = null;

	/**
	 * The getters return a fresh empty map in place of null. Writes to that map are not kept.
	 */
	private Map<String, String> serviceProperties = new HashMap<String, String>();
	/**
	 * Stays 0 unless load finds a number. Fractions are truncated toward zero, so 2.9 becomes 2.
	 */
	private long maxUsageTime = 0;;
	private long maxStartupTime = 0;
	private Map<String, String> systemProperties = new HashMap<String, String>();
	private Map<String, String> extensionCapabilities = new HashMap<String, String>();
	private Map<String, Map<String, String>> extensionProperties = new HashMap<String, Map<String, String>>();
	private Map<String, String> extAliasTable = new HashMap<String, String>();
	/**
	 * Starts at -1. It is only stored here and is never read from the configuration file.
	 */
	private long keepAliveInterval = -1;

	
	public long getKeepAliveInterval() {
		return keepAliveInterval;
	}

	
	public void setKeepAliveInterval(long keepAliveInterval) {
		this.keepAliveInterval = keepAliveInterval;
	}

	/**
	 * Constructor
	 * @param folder Folder of service.
	 * @param serviceName Name of service.
	 * @param serviceType Service type.
	 * @param serverObjectClsid ServerObject to start.
	 * @param cfgFilePath Service configuration XML file.
	 * @throws java.lang.Exception Any exception.
	 */
	public ServiceConfigProperties( 
								final String folder,
								final String serviceName, 
								final String serviceType, 
								final String serverObjectClsid,
								final String cfgFilePath ) throws Exception {
		// The null checks and folder mapping run before the file is opened. A missing file
		// therefore fails only after name, type and class ID are accepted.
		this( folder, serviceName, serviceType, serverObjectClsid );
		loadFile( cfgFilePath );
	}
	
	/**
	 * Constructor
	 * @param folder Folder of service.
	 * @param serviceName Name of service.
	 * @param serviceType Service type.
	 * @param serverObjectClsid ServerObject to start.
	 * @param cfgFileStream Service configuration XML file stream.
	 * @throws java.lang.Exception Any exception.
	 */
	public ServiceConfigProperties( 
								final String folder, 
								final String serviceName, 
								final String serviceType, 
								final String serverObjectClsid,
								final InputStream cfgFileStream) throws Exception {
		this( folder, serviceName, serviceType, serverObjectClsid );
		load( cfgFileStream );
	}
	
	/**
	 * Constructor
	 * @param folder Folder of service.
	 * @param serviceName Name of service.
	 * @param serviceType Service type.
	 * @param serverObjectClsid ServerObject to start.
	 */
	public ServiceConfigProperties( 
			final String folder, 
			final String serviceName, 
			final String serviceType, 
			final String serverObjectClsid ) {
		// Service name, type and ServerObject class ID must be non-null; the folder may be null.
		Args.checkForNull( decode( new char[] {26, 29, 20, 61, 123, 10, 29, 40, 42, 127, 12} ), serviceName );
		Args.checkForNull( decode( new char[] {26, 29, 20, 61, 123, 10, 29, 50, 50, 98, 12} ), serviceType );
		Args.checkForNull( decode( new char[] {26, 29, 20, 61, 119, 27, 55, 4, 33, 119, 10, 12, 37, 39, 97, 0, 28} ), serverObjectClsid );
		// A root service ends up with a null folder, whether it was given as null, "" or "/".
		if( folder != null && !folder.equals( "" ) && !folder.equals( "/" ) ) {
			this.folder = folder;
		} else {
			this.folder = null;
		}
		this.serviceName = serviceName;
		this.serviceType = serviceType;
		this.serverObjectClsid = serverObjectClsid;
	}
	
	/**
	 * Returns the Folder of service.
	 * @return Folder of service.
	 */
	public String getFolder() {
		return folder;
	}
	
	/**
	 * Returns the Name of service.
	 * @return Name of service.
	 */
	public String getServiceName() {
		return serviceName;
	}
	
	/**
	 * Returns the Service type.
	 * @return Service type.
	 */
	public String getServiceType() {
		return serviceType;
	}

	/**
	 * Returns the max startup time.
	 * @return max startup time
	 */
	public long getMaxStartupTime() {
		return maxStartupTime;
	}
	
	/**
	 * Set the max startup time
	 * @param maxStartupTime The maxStartupTime to set.
	 */
	public void setMaxStartupTime(long maxStartupTime) {
		this.maxStartupTime = maxStartupTime;
	}
	
	/**
	 * Returns the ServerObject to start.
	 * @return ServerObject to start.
	 */
	public String getServerObjectClsid() {
		return serverObjectClsid;
	}
		
	/**
	 * Returns the max usage time.
	 * @return max usage time.
	 */
	public long getMaxUsageTime() {
		return maxUsageTime;
	}
	
	/**
	 * Set the max usage time
	 * @param maxUsageTime The maxUsageTime to set.
	 */
	public void setMaxUsageTime(long maxUsageTime) {
		this.maxUsageTime = maxUsageTime;
	}
	
	/**
	 * Set the ServerObject custom properties.
	 * @param soProps ServerObject custom properties.
	 */
	public void setServiceProperties(Map<String, String> soProps) {
		Args.checkForNull( decode( new char[] {58, 29, 20, 61, 123, 10, 29} ), soProps);
		// The map is kept by reference, so later changes made by the caller show through.
		serviceProperties = soProps;
	}
	
	/**
	 * Return the ServerObject custom properties.
	 * @return ServerObject custom properties.
	 */
	public Map<String, String> getServiceProperties() {
		if( serviceProperties == null ) {
			return new HashMap<String, String>();
		}
		return serviceProperties;
	}
	
	/**
	 * Set system properties.
	 * @param sysProps system properties.
	 */
	public void setSystemProperties(Map<String, String> sysProps) {
		Args.checkForNull( decode( new char[] {26, 1, 21, 63, 119, 4, 40, 20, 36, 98, 12, 10, 18, 34, 119, 26} ), sysProps);
		systemProperties = sysProps;
	}
	
	/**
	 * Return the system properties.
	 * @return system properties.
	 */
	public Map<String, String> getSystemProperties() {
		if( systemProperties == null ) {
			return new HashMap<String, String>();
		}
		return systemProperties;
	}
	
	/**
	 * Set ServerObject capabilities string
	 * @param capabilities ServerObject capabilities string
	 */
	public void setServiceCapabilities(String capabilities) {
		serviceCapabilities = capabilities;
	}

	/**
	 * Return ServerObject capabilities string
	 * @return ServerObject capabilities string
	 */
	public String getServiceCapabilities() {
		return serviceCapabilities;
	}

	/**
	 * Returns the name of all extensions activated on this ServerObject
	 * @return name of all extensions activated on this ServerObject
	 */
	public String[] getAllExtensionNames() {
		// Names come only from the extension properties map. An extension given capabilities but
		// no properties is not listed.
		return extensionProperties.keySet().toArray( new String[]{} );
	}


	/**
	 * Set Extension custom properties
	 * @param extensionName Name of Extension
	 * @param properties Extension custom properties
	 */
	public void setExtensionProperties( String extensionName, Map<String, String> properties) {
		Args.checkForNull( decode( new char[] {61, 1, 22, 46, 92, 8, 21, 3} ), extensionName);
		Args.checkForNull( decode( new char[] {25, 10, 9, 59, 119, 27, 12, 15, 46, 97} ), properties);
		// Replaces any earlier properties stored under the same name.
		extensionProperties.put(extensionName, properties);
	}


	/**
	 * Return Extension custom properties
	 * @param extensionName Name of Extension
	 * @return Extension custom properties
	 */
	public Map<String, String> getExtensionProperties( final String extensionName ) {
		if( extensionProperties.containsKey( extensionName ) ) {
			return extensionProperties.get( extensionName );
		}
		// An unknown extension yields a new empty map, never null.
		return new HashMap<String, String>();
	}

	/**
	 * Get extension capabilities string
	 * @param extensionName Extension name
	 * @return extension capabilities string
	 */
	public String getExtensionCapabilties( final String extensionName ) {
		// Null for an extension whose capabilities were never set.
		return extensionCapabilities.get(extensionName);
	}
	
	/**
	 * Set extension capabilities string
	 * @param extensionName Extension name
	 * @param capabilities extension capabilities string
	 */
	public void setExtensionCapabilities( final String extensionName, final String capabilities ) {
		extensionCapabilities.put(extensionName, capabilities);
	}
	
	/**
	 * Check if this configuration contains properties for the extension
	 * @param extensionName Extension name
	 * @return true if configuration for the extension presents, false otherwise
	 */
	public boolean containsExtension(String extensionName){
		return extensionProperties.containsKey( extensionName );
	}


	/**
	 * Add entries to the extension alias table
	 * @param extAliasTable Alias table entries to add
	 */
	public void setExtAliasTable(final Map<String, String> extAliasTable) {
		// Merges rather than replaces: existing aliases stay and matching keys are overwritten. A
		// null map throws NullPointerException from putAll.
		this.extAliasTable.putAll( extAliasTable );
	}
	
	/**
	 * Return the extension alias table
	 * @return the extension alias table
	 */
	public Map<String, String> getExtAliasTable() {
		// Returns the live table, so callers' changes affect this configuration.
		return extAliasTable;
	}
	
	private void loadFile( final String path ) throws Exception {
		// A missing file fails here, before anything is parsed. The stream is closed even when
		// parsing throws.
		final FileInputStream fis = new FileInputStream( path );
		try {
			load( fis );
		} finally {
			if( fis != null ) {
				fis.close();
			}
		}
	}
	
	private void load( final InputStream in ) throws Exception {
		Object result = null;
		final Document configDoc = XMLUtil.openXMLDocument( in );
		
		//MaxUsageTime
		result = XMLUtil.runXPathQuery( decode( new char[] {70, 43, 3, 57, 100, 0, 27, 3, 100, 95, 8, 0, 51, 56, 115, 14, 29, 50, 34, 127, 12} ), configDoc, XPathConstants.NUMBER);
		// A NUMBER query on a missing element yields NaN, whose longValue is 0. The max usage time
		// then becomes 0.
		if (result != null && result instanceof Double) {
			final Double di = (Double)result;
			setMaxUsageTime( di.longValue() );
		}
		
		//Service capabilities string
		result = XMLUtil.runXPathQuery( decode( new char[] {70, 43, 3, 57, 100, 0, 27, 3, 100, 81, 8, 8, 7, 41, 123, 5, 17, 18, 34, 119, 26} ), configDoc, XPathConstants.STRING);
		// A STRING query always returns a String, so every load overwrites the capabilities.
		if (result != null && result instanceof String) {
			final String value = (String)result;
			setServiceCapabilities(value);
		}
		// ServerObject Properties
		
		final XPathQueryBuilder props = new XPathQueryBuilder( XPathQueryBuilder.XPathQuerySearchType.CURRENT_CONTEXT );
		props.addElement( decode( new char[] {58, 29, 20, 61, 123, 10, 29} ) );
		props.addElement( decode( new char[] {57, 10, 9, 59, 119, 27, 12, 15, 46, 97} ) );
		
		result = XMLUtil.runXPathQuery( props.toXPath(), configDoc, XPathConstants.NODE);
		if (result != null && result instanceof NodeList) {
			final NodeList nl = (NodeList)result;
			final Map<String, String> extProps = XMLUtil.extractProperties( nl );
			setServiceProperties( extProps );
		}
		// Extension properties
		final XPathQueryBuilder xb = new XPathQueryBuilder( XPathQueryBuilder.XPathQuerySearchType.ANY_DEPTH );
		xb.addElement( decode( new char[] {44, 0, 18, 46, 124, 26, 17, 9, 37} ) );
		xb.openFilter();
		xb.addFilter( decode( new char[] {44, 22, 7, 41, 126, 12, 28} ), decode( new char[] {84} ), decode( new char[] {29, 10, 19, 46} ) );
		xb.closeFilter();
		
		result = XMLUtil.runXPathQuery( xb.toXPath(), configDoc, XPathConstants.NODESET);
		
		if (result != null && result instanceof NodeList) {
			final NodeList nl = (NodeList)result;
			
			// Each matching element describes one extension. A repeated name overwrites the
			// earlier one's capabilities and properties.
			for( int i = 0; i < nl.getLength(); i++ ) {
				final Node ni = nl.item(i);
				if( ni.getNodeType() == Node.ELEMENT_NODE  ) {
					final String extensionName = XMLUtil.getTextContentOfChildElement( ni, decode( new char[] {61, 1, 22, 46, 92, 8, 21, 3} ), false );
					
					String extensionCapabilities = XMLUtil.getTextContentOfChildElement( ni, decode( new char[] {42, 25, 22, 42, 112, 0, 20, 15, 63, 123, 12, 11} ), true );
					// Capabilities are stored even when no properties follow. Such an extension
					// still stays out of getAllExtensionNames.
					setExtensionCapabilities(extensionName, extensionCapabilities);
					
					// Run with the extension element as the context node.
					result = XMLUtil.runXPathQuery( decode( new char[] {57, 10, 9, 59, 119, 27, 12, 15, 46, 97, 70, 82} ), ni, XPathConstants.NODESET);
					if (result != null && result instanceof NodeList) {
						final NodeList extPropsNl = (NodeList)result;
						final Map<String, String> extProps = XMLUtil.extractProperties( extPropsNl );
						setExtensionProperties( extensionName, extProps );
					}
				}
			}
		}
	}
	
	// XOR-decodes an obfuscated string with a rotating five-value key
	private static String decode(char[] cc)
	{
		// The key cycles with the index: positions 0, 5, 10 use the first value, positions 1, 6,
		// 11 the second, and so on.
		int keyOffset = -1;
		
		for (int i = 0; i < cc.length; i++)
		{
			if (i % 5 == 0)
			{
				keyOffset = 105;
			}
			else if (i % 5 == 1)
			{
				keyOffset = 120;
			}
			else if (i % 5 == 2)
			{
				keyOffset = 102;
			}
			else if (i % 5 == 3)
			{
				keyOffset = 75;
			}
			else
			{
				keyOffset = 18;
			}
			// Overwrites the passed array in place. Each call site passes a fresh array literal.
			cc[i] = ((char)(cc[i] ^ keyOffset));
		}
		// Interned, so equal results share one String instance.
		return new String(cc).intern();
	}
}
