package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.security.Permission;
import com.esri.arcgis.discovery.admin.services.Extension;
import com.esri.arcgis.discovery.admin.services.PortalProperties;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import org.json.JSONArray;
import org.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.Map;

/**
 * Encapsulates comprehensive service summary information.
 */
public class ServiceSummary {

    /**
     * The constructor checks serviceName and serviceType for null but not folderName, so
     * folderName may be null.
     */
    private String folderName = null;
    private String serviceName = null;
    private String serviceType = null;
    private Status status = null;
    private ServiceStatInfo stats = null;
    private String description = null;
    private Map<String, String> properties = null;
    private Map<String, Extension> extensions = null;
    private ServiceItemInfo itemInfo = null;
    private Permission[] permissions = null;
    /**
     * The three flags default to false, and toJSON always writes them, even when false.
     */
    private boolean privateFlag = false;
    private boolean defaultFlag = false;
    private boolean manifestFlag = false;
    private PortalProperties portalProperties = null;

    /**
     * toJSON in this class takes its keys from STRINGS, not from these constants, so editing these
     * values does not change its output.
     */
    public static final String STATUS = "status";
    public static final String INSTANCES = "instances";
    public static final String DESCRIPTION = "description";
    public static final String PROPERTIES = "properties";
    public static final String EXTENSIONS = "extensions";
    public static final String ITEM_INFO = "iteminfo";
    public static final String PERMISSIONS = "permissions";
    public static final String IS_PRIVATE = "isPrivate";
    public static final String HAS_MANIFEST = "hasManifest";
    public static final String IS_DEFAULT = "isDefault";

    /**
     * The constructor, toJSON and both toSimplifiedJSON overloads read this array by index.
     */
    private static final String[] STRINGS;

    static {
        // encoded string table, decoded once at class initialisation
        String[] encoded = {"\036]\011(\033\016]/'\002\010", "\036]\011(\033\016]5?\037\010", "\013W\027:\027\037v\0323\027", "\004K?;\024\014M\027*", "\010@\017;\034\036Q\0240\001", "\035W\011*\023\001h\0111\002\010J\0177\027\036", "\036]\011(\033\016]5?\037\010", "\004V\010*\023\003[\036-", "\004L\0363\033\003^\024", "\011]\010=\000\004H\0177\035\003", "\035J\024.\027\037L\022;\001", "\031A\013;", "\035]\0113\033\036K\0221\034\036", "\036L\032*\007\036", "\004K+,\033\033Y\017;", "\005Y\010\023\023\003Q\035;\001\031", "\002H\036,\023\031Q\0240", "\035J\0220\021\004H\0322", "\016P\0222\0268j7", "\035]\0113\033\036K\0221\034", "\010V\032<\036\010\\", "\031A\013;<\014U\036"};
        // STRINGS[i] comes from encoded[i], so reordering or inserting entries in encoded changes
        // which key or label every indexed use gets.
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                // The mask cycles through five values by character position. For example, index 7
                // gives 7 % 5 = 2, which selects 123. XOR is its own inverse, so applying the same
                // mask again gives back the stored character.
                switch (j % 5) {
                    case 0:
                        mask = 109;
                        break;
                    case 1:
                        mask = 56;
                        break;
                    case 2:
                        mask = 123;
                        break;
                    case 3:
                        mask = 94;
                        break;
                    default:
                        mask = 114;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            // intern() returns the canonical instance of each decoded string.
            STRINGS[i] = new String(chars).intern();
        }
    }

    /**
     * serviceName is checked before serviceType, so when both are null the serviceName check is
     * the one that fails.
     */
    public ServiceSummary(String folder, String serviceName, String serviceType) {
        Args.checkForNull(serviceName, STRINGS[1]);
        Args.checkForNull(serviceType, STRINGS[0]);
        this.folderName = folder;
        this.serviceName = serviceName;
        this.serviceType = serviceType;
    }

    /**
     * Provides flag indicating if this service is private.
     *
     * @return {@code true} if this service is private
     */
    public boolean isPrivate() {
        return privateFlag;
    }

    /**
     * Sets flag indicating if this service is private.
     *
     * @param aPrivate {@code true} if this service is private
     */
    public void setPrivate(boolean aPrivate) {
        this.privateFlag = aPrivate;
    }

    /**
     * Provides flag indicating if this service is the default service.
     *
     * @return {@code true} if this service is the default service
     */
    public boolean isDefault() {
        return this.defaultFlag;
    }

    /**
     * Sets flag indicating if this service is the default service.
     *
     * @param aDefault {@code true} if this service is the default service
     */
    public void setDefault(boolean aDefault) {
        this.defaultFlag = aDefault;
    }

    /**
     * Provides flag indicating if service has a manifest.
     *
     * @return {@code true} if service has a manifest
     */

    public boolean hasManifest() {
        return this.manifestFlag;
    }

    /**
     * Sets flag indicating if service has a manifest.
     *
     * @param hasManifest flag indicating if service has a manifest
     */
    public void setHasManifest(boolean hasManifest) {
        this.manifestFlag = hasManifest;
    }

    /**
     * Provides folder name containing this service.
     *
     * @return folder name containing this service
     */
    public String getFolderName() {
        return folderName;
    }

    /**
     * Provides name of service.
     *
     * @return name of service
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Provides type of service.
     *
     * @return type of service
     */
    public String getServiceType() {
        return serviceType;
    }

    /**
     * Sets type of service.
     *
     * @param serviceType type of service
     */
    public void setServiceType(String serviceType) {
        // Unlike the constructor, this setter accepts null. toJSON then writes the type with
        // put(key, null), which org.json treats as removing the key, so the key is absent from the
        // output.
        this.serviceType = serviceType;
    }

    /**
     * Provides item info of the service.
     *
     * @return item info of the service
     */
    public ServiceItemInfo getItemInfo() {
        return this.itemInfo;
    }

    public void setItemInfo(ServiceItemInfo itemInfo) {
        this.itemInfo = itemInfo;
    }

    /**
     * Provides current service status.
     *
     * @return current service status
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Set current service status.
     * <p>
     * Default value is {@code null}
     *
     * @param status current service status
     * @see #getStatus()
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Provides stats of the service's usage.
     *
     * @return stats of the service's usage
     */
    public ServiceStatInfo getStats() {
        return stats;
    }

    /**
     * Sets stats of the service's usage.
     *
     * @param stats stats of the service's usage
     * @see #getStats()
     */
    public void setStats(ServiceStatInfo stats) {
        this.stats = stats;
    }

    /**
     * Provides portal properties associated with this service.
     *
     * @return portal properties associated with this service.
     */
    public PortalProperties getPortalProperties() {
        return portalProperties;
    }

    /**
     * Sets portal properties associated with this service.
     *
     * @param portalProperties portal properties associated with this service
     */
    public void setPortalProperties(PortalProperties portalProperties) {
        this.portalProperties = portalProperties;
    }

    /**
     * Provides descriptive write-up about the service.
     *
     * @return descriptive write-up about the service
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets service's description.
     * <p>
     * Default value is {@code null}.
     *
     * @param description service's description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Provides custom service properties.
     *
     * @return custom service properties
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Sets custom service properties.
     *
     * @param properties custom service properties
     */
    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    /**
     * Provides extensions available on the service.
     *
     * @return extensions available on the service
     */
    public Map<String, Extension> getExtensions() {
        return extensions;
    }

    /**
     * Sets extensions available on the service.
     *
     * @param extensions extensions available on the service
     */
    public void setExtensions(Map<String, Extension> extensions) {
        this.extensions = extensions;
    }

    /**
     * Sets permissions specific to this service.
     *
     * @param permissions permissions specific to this service
     */
    public void setPermissions(Permission[] permissions) {
        this.permissions = permissions;
    }

    /**
     * Provides custom persmissions set for this service.
     *
     * @return custom persmissions set for this service.
     */
    public Permission[] getPermissions() {
        return this.permissions;
    }

    /**
     * Booleans are always written. Null object fields are skipped, so their keys are absent rather
     * than present with a null value.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // org.json's put with a null value removes the key, so a null folder name leaves the key
        // out.
        json.put(STRINGS[2], this.folderName);
        json.put(STRINGS[6], this.serviceName);
        json.put(STRINGS[11], this.serviceType);
        json.putOpt(STRINGS[9], this.description);
        json.put(STRINGS[3], this.defaultFlag);
        json.put(STRINGS[14], this.privateFlag);
        json.put(STRINGS[15], manifestFlag);
        if (this.portalProperties != null)
            json.putOpt(STRINGS[5], this.portalProperties);
        // The null check means Status.toJSON is only ever called with a status.
        if (this.status != null)
            json.putOpt(STRINGS[13], Status.toJSON(this.status));
        if (this.stats != null)
            json.putOpt(STRINGS[7], ServiceStatInfo.toJSON(this.stats));
        if (this.properties != null)
            json.putOpt(STRINGS[10], new JSONObject(properties));
        // A non-null map always yields an array, even an empty one when every extension is
        // disabled. A null map omits the key. Disabled extensions are left out, and the array
        // order follows the map's key iteration order. A null map value fails at isEnabled.
        if (this.extensions != null) {
            JSONArray jsArray = new JSONArray();
            for (String key : this.extensions.keySet()) {
                Extension ext = this.extensions.get(key);
                if (ext.isEnabled())
                    jsArray.put(this.toSimplifiedJSON(ext));
            }
            json.put(STRINGS[4], jsArray);
        }
        if (this.itemInfo != null)
            json.putOpt(STRINGS[8], this.itemInfo.toJSON());
        // Every element of the array must be non-null, because toSimplifiedJSON dereferences it.
        // An empty array is written as an empty JSON array.
        if (this.permissions != null) {
            JSONArray perms = new JSONArray();
            for (Permission permission : this.permissions)
                perms.put(this.toSimplifiedJSON(permission));
            json.put(STRINGS[12], perms);
        }
        return json;
    }

    /**
     * Provides service permission information in simplified form.
     *
     * @param perm service permission information
     *
     * @return service permission information in simplified form
     */
    public JSONObject toSimplifiedJSON(Permission perm) {
        JSONObject json = new JSONObject();
        json.put(STRINGS[17], perm.getPrincipal());
        json.put(STRINGS[19], perm.getRule().toJSON());
        // When this call returns null, put removes the key, so the entry carries no resource key.
        json.put(STRINGS[18], perm.getResource().getChildURLAsNullIfRoot());
        json.put(STRINGS[16], perm.getOperation());
        return json;
    }

    /**
     * Provides extension information in simplified form.
     *
     * @param extension extension information
     *
     * @return extension information in simplified form
     */
    public JSONObject toSimplifiedJSON(Extension extension) {
        // When this is called from toJSON, the enabled value is always true, because toJSON passes
        // only enabled extensions.
        JSONObject json = new JSONObject();
        json.put(STRINGS[21], extension.getType());
        json.put(STRINGS[20], extension.isEnabled());
        return json;
    }
}
