package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Manages the site's server directories and system properties. A registered directory is stamped with
 * a file that names the configuration store of the site that uses it.
 */
public class SystemManager implements ResourceManager {

    /**
     * Lives in the root of each registered folder; registerDirectory writes it and
     * unstampServerDirectories deletes it.
     */
    private static final String STAMP_FILE = ".site";

    private ConfigStore configStore;

    @Override
    public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException {
        this.configStore = configStore;
    }

    @Override
    public void refresh(ConfigStore configStore) throws AdminException {
        this.configStore = configStore;
    }

    @Override
    public void cleanup() throws AdminException {
    }

    @Override
    public ConfigStore getConfigStore() {
        return configStore;
    }

    /**
     * Creates the directory's folder, stamps it for this site and registers the directory.
     * @param dir the server directory
     * @throws AdminException if the folder cannot be written or the store fails
     */
    public void registerDirectory(ServerDirectory dir) throws AdminException {
        try {
            File folder = new File(dir.getDirectoryPath());
            // The result is ignored; if the folder still does not exist, the write below throws
            // and is reported as an AdminException.
            folder.mkdirs();
            // Overwrites any stamp already there with this site's connection string, encoded as
            // UTF-8.
            Files.write(new File(folder, STAMP_FILE).toPath(),
                    configStore.getConfigStoreConnection().getConnectionString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AdminException(e);
        }
        configStore.putServerDir(dir);
    }

    /**
     * @param type the kind of directory
     * @return the site's server directories of that kind, empty if none
     */
    public ServerDirectory[] getAllDirectories(ServerDirectoryType type) throws AdminException {
        return configStore.getAllServerDirs(type);
    }

    /**
     * Removes the site's stamp from the directories' folders (when the site goes away).
     * @param dirs the server directories
     */
    public void unstampServerDirectories(ServerDirectory[] dirs) {
        for (ServerDirectory dir : dirs) {
            new File(dir.getDirectoryPath(), STAMP_FILE).delete();
        }
    }

    /**
     * @return the site's system properties, null if none were set
     */
    public SystemProperties getProperties() throws AdminException {
        return configStore.getSystemProperties();
    }
}
