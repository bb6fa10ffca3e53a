package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A directory registered with the site: its name, physical path, virtual (URL) path and use.
 */
public class ServerDirectory implements Serializable {
    /**
     * Bump this if the serialized fields change; instances saved with another value fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String directoryPath;
    private final String virtualPath;
    private final ServerDirectoryType type;

    /** A directory of the given name, paths and use. */
    public ServerDirectory(String name, String directoryPath, String virtualPath, ServerDirectoryType type) {
        this.name = name;
        this.directoryPath = directoryPath;
        this.virtualPath = virtualPath;
        this.type = type;
    }

    /** @return the directory's name */
    public String getName() {
        return name;
    }

    /** @return the physical path */
    public String getDirectoryPath() {
        return directoryPath;
    }

    /** @return the virtual (URL) path */
    public String getVirtualPath() {
        return virtualPath;
    }

    /** @return the directory's use */
    public ServerDirectoryType getType() {
        return type;
    }

    /**
     * @return a copy of <code>properties</code> in which every string value that starts with the physical
     *         path of a registered directory starts with <code>${name}</code> of that directory instead
     */
    public static JSONObject externalizeServerDirPaths(JSONObject properties) throws Exception {
        ServerDirectory[] dirs = ConfigStoreFactory.getConfigStore().getAllServerDirs();
        JSONObject result = new JSONObject();
        for (String key : properties.keySet()) {
            Object value = properties.get(key);
            // Every directory is tried in store order against the value as rewritten so far.
            for (ServerDirectory dir : dirs) {
                if (value instanceof String && ((String) value).startsWith(dir.directoryPath)) {
                    value = "${" + dir.name + "}" + ((String) value).substring(dir.directoryPath.length());
                }
            }
            result.put(key, value);
        }
        return result;
    }
}
