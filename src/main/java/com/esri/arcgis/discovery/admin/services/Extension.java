package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import org.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.ExtensionTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.PropertyInfo;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.Args;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * An extension of a service, with its properties kept as string name/value pairs. Built from a
 * registered extension type it starts with the type's default values; built from JSON it takes the
 * values sent.
 */
public class Extension
{

  public static final String  TYPE_NAME         = "typeName";
  public static final String  EXTENSION         = "extension";
  public static final String  PROPERTIES        = "properties";
  public static final String  INFO              = "info";
  public static final String  ENABLED           = "enabled";
  public static final String  CAPABILITIES      = "capabilities";

  protected String      type   = null;
  protected String      serviceType            = null;
  protected boolean     bEnabled               = false;
  protected String      capabilities           = null;
  private   long        maxUploadFileSize      = 0L;
  private   String      allowedUploadFileTypes = "";

  

  private Map<String, String>         extensionProperties    = new HashMap<String, String>();
  private Map<String, String>         infoStrings            = new HashMap<String, String>();

  /**
   * Filled once, when the class loads, by the static block below. Entries are read by index
   * throughout the class, so the order of the encoded table must stay as it is.
   */
  private static final String[] constants = new String[20];

  // Decodes the XOR-obfuscated string table
  static
  {
    String[] encoded = { "\032l\024\"K\030j\0227]", "\007\177\003\007^\006q\0326h\003r\036\001G\020{", "\032l\024\"K\030j\0227]", "\013r\027=Y\017z.\"B\005\177\037\024G\006{/+^\017m", "\003p\035=", "\036g\0137`\013s\036", "\011\177\0133L\003r\022&G\017m", "\017p\0320B\017z", ".{\0353[\006j,7L)\177\0133L\003r\022&G\017m", "\017f\0177@\031w\024<",
                         "\011\177\0133L\003r\022&G\017m", "\036g\0137`\013s\036", "\036g\0137`\013s\036", "\013r\027=Y\017z.\"B\005\177\037\024G\006{/+^\017m", "\013r\027=Y\017z.\"B\005\177\037\024G\006{/+^\017m", "\017p\0320B\017z", "\036g\0137`\013s\036", "\032l\024\"K\030j\0227]", "\007\177\003\007^\006q\0326h\003r\036\001G\020{", "\007\177\003\007^\006q\0326h\003r\036\001G\020{" };
    for (int index = 0; index < encoded.length; index++)
    {
      char[] chars = encoded[index].toCharArray();
      for (int i = 0; i < chars.length; i++)
      {
        // The key repeats every five characters: character i uses the key at i % 5, so character 7
        // uses the case-2 key, 123.
        switch (i % 5)
        {
          case 0: chars[i] ^= 106; break;
          case 1: chars[i] ^= 30; break;
          case 2: chars[i] ^= 123; break;
          case 3: chars[i] ^= 82; break;
          default: chars[i] ^= 46; break;
        }
      }
      constants[index] = (new String(chars)).intern();
    }
  }

// Constructor
  
  /**
   * Constructs an Extension of the given extension type for the given service type
   * @param serviceTypeName name of the service type
   * @param extensionTypeName name of the extension type
   * @throws Exception
   */
  public Extension(String serviceTypeName, String extensionTypeName)
    throws Exception
  {
    // Any failure, including an unregistered service or extension type, is rethrown as
    // SERVICE_EXT_CREATE_FAIL, with the specific error as its cause.
    TypeManager typeManager = null;
    ExtensionTypeInfo extensionTypeInfo = null;
    ServiceTypeInfo serviceTypeInfo = null;
    
    try
    {
      this.serviceType = serviceTypeName;
      
      typeManager = TypeManager.getTypeManager();
      
      serviceTypeInfo = typeManager.getServiceTypeInfo(serviceTypeName);
      
      if (serviceTypeInfo == null)
      {
        throw new Exception(AgsadminLogCode.SERVICE_TYPE_NOT_REGISTERED.params(serviceTypeName).message());
      }
      
      // The lookup uses the registered name from the service type info, not the name as given.
      extensionTypeInfo = typeManager.getExtensionTypeInfo(serviceTypeInfo.getName(), extensionTypeName);
      
      if (extensionTypeInfo == null)
      {
        throw new Exception(AgsadminLogCode.SERVICE_EXT_TYPE_NOT_REGISTERED.params(extensionTypeName,serviceTypeName).message());  
      }

      applyTypeInfo(extensionTypeInfo);
    }
    catch(Exception e)
    {
      throw new Exception(AgsadminLogCode.SERVICE_EXT_CREATE_FAIL.message(),e);
    }

    return;
  }

  /**
   * Constructs an Extension from the given extension type info
   * @param extensionTypeInfo set of properties for the extension
   */
  public Extension(ExtensionTypeInfo extensionTypeInfo)
  {
    applyTypeInfo(extensionTypeInfo);
    return;
  }
  
  /**
   * Copies the attributes from the given ExtensionTypeInfo to the 
   * object's local attributes
   * @param extensionTypeInfo
   */
  private void applyTypeInfo(ExtensionTypeInfo extensionTypeInfo)
  {
    Iterator<PropertyInfo> iterator = null;
    
    /*
     * Set the attributes
     */
    Map<String, PropertyInfo> availableProperties = extensionTypeInfo.getAllObjectProperties();

    if (availableProperties.isEmpty() == false)
    {
      iterator = availableProperties.values().iterator();

      while (iterator.hasNext() == true)
      {
        PropertyInfo availableProperty = iterator.next();
        // A property with no default is stored as "", so the type never puts a null value into the
        // map.
        this.extensionProperties.put(availableProperty.name, (availableProperty.defaultValue == null) ? "" : availableProperty.defaultValue);
      }
    }

    // This replaces the service type given to the constructor with the type's parent service type.
    this.type = extensionTypeInfo.getName();
    this.serviceType = extensionTypeInfo.getParentServiceType();
    this.capabilities = extensionTypeInfo.getInfoProperty(constants[8]);
    
    return;
  }
  
  /**
   * Initializes the object from a JSON object.
   * @param serviceType The service type of the extension.
   * @param jsonObject The JSON object.
   * @throws Exception
   */
  public Extension(String serviceType, JSONObject jsonObject)
    throws Exception
  {
    String key = null;
    String value = null;
    Iterator<String> iterator = null;
    JSONObject propertiesJSONObject = null;

    // A null JSON object or service type is rejected before any field is read.
    Args.checkForNull(jsonObject);
    Args.checkForNull(serviceType);

    // Do some basic error checking.
    if (jsonObject.isNull(constants[11]) == true)
    {
      throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.params(constants[16],constants[9]).message());
    }
    
    // A missing type makes getString throw. A missing enabled flag reads as false and missing
    // capabilities as "". Upload size and file types keep 0 and "" when absent, which the computed
    // getters treat as unset.
    try
    {
      this.type = jsonObject.getString(constants[12]);
      this.serviceType = serviceType;
      this.bEnabled = jsonObject.optBoolean(constants[15]);
      this.capabilities = jsonObject.optString(constants[10]);
      
      if(jsonObject.has(constants[18])){
	    this.maxUploadFileSize = jsonObject.getLong(constants[19]);
      }
      
    }
    catch(Exception e)
    {
      throw e;
    }
    
    try
    {
      if(jsonObject.has(constants[14])){
        this.allowedUploadFileTypes = jsonObject.getString(constants[13]);
      }
    }
    catch(Exception e)
    {
      throw e;
    }
    
    // Loop through the extension properties JSON object and create the extensionProperties Map
    propertiesJSONObject = jsonObject.optJSONObject(constants[17]);
    
    // Without a properties object the map stays empty. Keys are kept as sent, while toJSON
    // lowercases their first letter.
    if (propertiesJSONObject != null)
    {
      iterator = propertiesJSONObject.keys();

      while (iterator.hasNext() == true)
      {
        key = iterator.next();
        value = propertiesJSONObject.getString(key);
        this.extensionProperties.put(key, value);
      }
    }

    return;
  }

  /**
   * Returns the stored value, where 0 means unset. Use getComputedMaxUploadFileSize for the
   * effective size.
   */
  public long getMaxUploadFileSize()
  {
    return maxUploadFileSize;
  }

 /**
  * Get the max upload file size.
  * @return The max upload file size
  */
  public long getComputedMaxUploadFileSize()
  {
    ExtensionTypeInfo extensionTypeInfo;
    
    // Zero means unset, so the type's registered size is returned. If the type is no longer
    // registered, 0 is returned.
    if (maxUploadFileSize == 0L)
    {
      extensionTypeInfo = TypeManager.getTypeManager().getExtensionTypeInfo(serviceType, type);
      
      if (extensionTypeInfo != null)
        return extensionTypeInfo.getMaxUploadFileSize();
    }

    return maxUploadFileSize;
  }

  public void setAllowedUploadFileTypes(String allowedUploadFileTypes)
  {
    this.allowedUploadFileTypes = allowedUploadFileTypes;
  }

  /**
   * Get the allowed upload file type list for this extension.
   * @return The allowed upload file types
   */
  public String getComputedAllowedUploadFileTypes()
  {
    ExtensionTypeInfo extensionTypeInfo;
    
    // Null or "" defers to the type's list. If the type is not registered, the stored null or ""
    // is returned unchanged.
    if ((allowedUploadFileTypes == null) || (allowedUploadFileTypes.equals("")))
    {
      extensionTypeInfo = TypeManager.getTypeManager().getExtensionTypeInfo(serviceType, type);
      
      if (extensionTypeInfo != null)
        return extensionTypeInfo.getAllowedUploadFileTypes();
    }

    return allowedUploadFileTypes;
  }
  
  public String getAllowedUploadFileTypes()
  {
    return allowedUploadFileTypes;  
  }
  
  /**
   * Get the type.
   * @return The type.
   */
  public String getType()
  {
    return type;
  }

  /**
   * Set the type.
   * @param  type The type to set.
   */
  public void setType(String type)
  {
    this.type = type;
  }

  /**
   * Is the extension enabled?
   * @return <b>true</b> if the extension is enabled
   */
  public boolean isEnabled()
  {
    return bEnabled;
  }

  /**
   * Set the enabled.
   * @param  bEnabled The enabled to set.
   */
  public void setEnabled(boolean bEnabled)
  {
    this.bEnabled = bEnabled;
  }
  
  /**
   * Get the capabilities.
   * @return capabilities for this extension.
   */
  public String getCapabilities()
  {
    return capabilities;
  }
  
  /**
   * Set the capabilities.
   * @param capabilities The capabilities to set.
   */
  public void setCapabilities(String capabilities)
  {
    this.capabilities = capabilities;
  }

  /**
   * Returns a copy of the info strings.
   * @return the info strings
   */
  public Map<String, String> getInfoStrings()
  {
    // A new map each call, so callers cannot change this extension's info strings through it.
    Map<String, String> infoStrings = new HashMap<String, String>();
    
    infoStrings.putAll(this.infoStrings);
    
    return infoStrings;
  }
  
  /**
   * Get the info string stored under the given name.
   * @param locale Name of the info string to be fetched.
   * @return Info string stored under the given name
   */
  public String getInfoString(String locale)
  {
    return (infoStrings.get(locale));
  }

  /**
   * Sets the info string stored under the given name.
   * 
   * @param locale Name of the info string to be set.
   * @param infoString Value to be set.
   * @throws Exception
   */
  public void setInfoString(String locale, String infoString)
    throws Exception
  { 
    this.infoStrings.put(locale, infoString);
  }
    
  /**
   * Returns a clone of the extension properties
   *
   * @return the extension properties
   */
  public Map<String, String> getExtensionProperties()
  {
    Map<String, String> extensionProperties = new HashMap<String, String>();
    
    extensionProperties.putAll(this.extensionProperties);
    
    return extensionProperties;
  }

  /**
   * Get the value associated with the property name
   *
   * @param propertyName the property to be fetched
   */
  public String getExtensionProperty(String propertyName)
  {
    return this.extensionProperties.get(propertyName);
  }
  
  /**
   * Sets the value associated with the property name
   *
   * @param propertyName the property to set
   * @param value        the value associated with the property
   * @throws Exception
   */
  public void setExtensionProperty(String propertyName, String value)
    throws Exception
  {
    this.extensionProperties.put(propertyName, value);

    return;
  }

  /**
   * Gets the list of extension property names
   * @return the list of extension property names
   */
  public Set<String> getExtensionPropertyNames()
  {
    // A new set each call, so changes to it do not reach the properties.
    return (new HashSet<String>(this.extensionProperties.keySet()));
  }

  /**
   * Gets the JSON representation of the object.
   * @param substituteServerDirPaths Whether server directory paths in the properties should be externalized.
   * @return A JSON representation of the object.
   * @throws Exception
   */
  public JSONObject toJSON(boolean substituteServerDirPaths)
    throws Exception
  {
    JSONObject jsonObject = new JSONObject();
    JSONObject propertiesJSONObject = null;
    JSONObject infoJSONObject = null;
    
    try
    {
      // The stored upload size and file types are written, not the computed ones, so 0 and ""
      // round-trip as unset. Enabled is written as the string "true" or "false", which optBoolean
      // reads back.
      jsonObject.put(constants[5],type);
      jsonObject.put(constants[6],capabilities);
      jsonObject.put(constants[7],String.valueOf(bEnabled));
      jsonObject.put(constants[1],getMaxUploadFileSize());
      jsonObject.put(constants[3],getAllowedUploadFileTypes());
      // The info object is left out when there are no info strings.
      if (infoStrings != null && !infoStrings.isEmpty()){
        infoJSONObject = new JSONObject(infoStrings);
        jsonObject.put(constants[4],infoJSONObject);
      }
    }
    catch(Exception e) 
    {
      throw e;
    }
    
    // Start the property names with a lowercase letter.
    propertiesJSONObject = new JSONObject();
   // Each name gets a lowercase first letter, e.g. "MaxRecords" becomes "maxRecords". An empty
   // name makes charAt(0) throw. Names differing only in first-letter case end up as one key.
   for (String name : this.extensionProperties.keySet())
    {
      // Get the current key's first character and convert it to lowercase.
      String firstLetter = String.valueOf(name.charAt(0)).toLowerCase();

      // Get the rest of the property name
      String restOfName = name.substring(1);
      
      // Add the property name.
      propertiesJSONObject.put(firstLetter + restOfName, this.extensionProperties.get(name));
    }
    
    try
    {
      // When asked, the properties go through ServerDirectory.externalizeServerDirPaths before
      // being written.
      if (substituteServerDirPaths == true)
      {
        jsonObject.put(constants[2],ServerDirectory.externalizeServerDirPaths(propertiesJSONObject));
      }
      else
      {
        jsonObject.put(constants[0], propertiesJSONObject);
      }
    }
    catch(Exception e)
    {
      throw e;
    }
    
    return jsonObject;
  }

  /**
   * Initializes the object from a JSON string.
   * @param serviceType The service type of the extension.
   * @param jsonString The string representation of the JSON object.
   * @return the new Extension
   * @throws Exception
   */
  public static Extension fromJSONString(String serviceType, String jsonString)
    throws Exception
  {
    // Malformed JSON text throws here, before the constructor's own checks.
    JSONObject jsonObject = new JSONObject(jsonString);
    
    return(new Extension(serviceType, jsonObject));
  }


}
