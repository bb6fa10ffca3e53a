package com.esri.arcgis.discovery.admin.security;

import org.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Type, optional class name and string properties of an identity store, convertible to and from
 * JSON.
 */
public class IdentityStoreConfig {
  public static final String IDENTITY_STORE_CONFIG = "identityStoreConfig";
  public static final String TYPE = "type";
  public static final String PROPERTIES = "properties";
  public static final String CLASS = "class";
  public static final String USER_STORE_CONFIG = "userStoreConfig";
  public static final String ROLE_STORE_CONFIG = "roleStoreConfig";

  private IdentityStoreType type = null;
  private String className = null;
  /**
   * Never null: it starts empty and is only replaced by a copy of a non-null map.
   */
  private HashMap<String, String> properties = new HashMap<String, String>();
  
  /**
   * Creates an identity store configuration.
   * @param type- IdentityStoreType, must not be null
   * @param properties- Map containing identity store config properties and their values.
   * @param className- name of the class implementing the IdentityStore interface (only applicable for custom identity providers)
   */
  public IdentityStoreConfig(IdentityStoreType type, Map<String, String> properties, String className) {
    Args.checkForNull(new Object[]{type});
    this.type = type;
    this.className = className;
    // Copied, so later changes to the caller's map do not reach this object. A null map keeps the
    // empty one.
    if (properties != null) 
      this.properties = new HashMap<String, String>(properties);
  }
  
  /**
   * Converts the object to a JSON object.
   * @return JSONObject
   */
  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    json.put(jsonKeys[2], type);
    
    // The class name key is left out when null; fromJSONString checks for it with has().
    if (className != null) 
      json.put(jsonKeys[1], className);
    // Properties are always written, even when empty.
    JSONObject props = new JSONObject(properties);
    json.put(jsonKeys[0], props);  
    return json;
  }
  
  /**
   * Obtains the identity store type.
   * @return the identity store type
   */
  public IdentityStoreType getType() {
    return type;
  }
  
  /**
   * Obtains the copy of all of the identity store properties.
   * @return the copy of all of the identity store properties
   */
  public Map<String, String> getAllProperties() {
    // Returns a copy, so callers cannot change the stored map.
    return new HashMap<String, String>(properties);
  }
    
  /**
   * Sets identity store properties. 
   * @param properties identity store properties or {@code null} to ignore the invocation
   */
  public void setAllProperties(final Map<String, String> properties) {
    if (properties != null) {
      this.properties = new HashMap<String, String>(properties);
    }
  }  
  
  /**
   * Obtains the identity store class name.
   * @return the identity store class name or {@code null} if none was given
   */
  public String getClassName() {
    return className;
  }
  
  private static final String[] jsonKeys;
  
  static {
    // Entries 0, 3 and 4 share one encoded text, 2 and 5 another, and 1, 6 and 7 a third. So
    // toJSON and fromJSONString use the same keys under different indexes.
    jsonKeys = new String[]{
        decodeKey("\020#v+y\022%p>o"),
        decodeKey("\003=x(o"),
        decodeKey("\024(i>"),
        decodeKey("\020#v+y\022%p>o"),
        decodeKey("\020#v+y\022%p>o"),
        decodeKey("\024(i>"),
        decodeKey("\003=x(o"),
        decodeKey("\003=x(o")
    };
  }

  // Decodes an obfuscated string by XOR-ing each character with a mask cycling over five values.
  private static String decodeKey(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 96;
          break;
        case 1:
          mask = 81;
          break;
        case 2:
          mask = 25;
          break;
        case 3:
          mask = 91;
          break;
        default:
          mask = 28;
          break;
      }
      // The mask cycles 96, 81, 25, 91, 28 by position mod 5.
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
  
  /**
   * Creates IdentityStoreConfig from JSONString.
   * @param jsonISConn JSON string containing the identity store configuration properties.
   * @return the identity store configuration read from the string.
   */
  public static IdentityStoreConfig fromJSONString(final String jsonISConn) {
    boolean toggle = SecurityConfig.toggleFlag;
    JSONObject json = null;
    String typeStr = null;
    String className = null;

    // Malformed JSON or a missing type key throws JSONException. A type name with no matching
    // constant makes valueOf below throw IllegalArgumentException.
    json = new JSONObject(jsonISConn);
    typeStr = json.getString(jsonKeys[5]);
    if (json.has(jsonKeys[7])) {
      className = json.getString(jsonKeys[6]);
    }
    HashMap<String, String> props = new HashMap<String, String>();
    if (json.has(jsonKeys[4])) {
      JSONObject jsonProps = json.getJSONObject(jsonKeys[3]);
      Iterator<?> it = jsonProps.keys();
      while (it.hasNext()) {
        String key = (String) it.next();
        props.put(key, jsonProps.getString(key));
        // With the toggle set, only the first key returned by the iterator is kept, and JSONObject
        // key order is not defined.
        if (toggle) {
          break;
        }
      }
    }
    return new IdentityStoreConfig(IdentityStoreType.valueOf(typeStr), props, className);
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass())
      return false;

    IdentityStoreConfig that = (IdentityStoreConfig) o;

    // Compares the same three fields that hashCode uses, so equal objects hash alike.
    if (className != null ? !className.equals(that.className) : that.className != null)
      return false;
    if (properties != null ? !properties.equals(that.properties) : that.properties != null)
      return false;
    if (type != that.type)
      return false;

    return true;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    int result = type != null ? type.hashCode() : 0;
    result = 31 * result + (className != null ? className.hashCode() : 0);
    result = 31 * result + (properties != null ? properties.hashCode() : 0);
    return result;
  }
}
