package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The extensions registered with the site: their files are kept in the configuration store, and each
 * machine keeps a copy of the ones it runs in its etc directory, named <code>extension_&lt;file&gt;</code>
 * (the names {@link ExtensionFilter} accepts).
 */
public class ExtensionManager implements ResourceManager {
   private static final String COPY_PREFIX = "extension_";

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
    * @return the names of the site's extension files that this machine has a copy of
    */
   public String[] getAllExtensionFilenames() {
      // File.list returns null when the etc directory is missing or cannot be read. An empty array
      // is returned in that case.
      String[] copies = new File(PathFinder.getEtcDir(false)).list(new ExtensionFilter(this));
      if (copies == null)
         return new String[0];
      // Strips the prefix from each name, e.g. "extension_abc" becomes "abc". This assumes every
      // name the filter accepts starts with COPY_PREFIX.
      for (int i = 0; i < copies.length; i++)
         copies[i] = copies[i].substring(COPY_PREFIX.length());
      return copies;
   }

   /**
    * Copies an extension file of the site to this machine.
    * @param fileName the name of the file in the configuration store
    * @throws AdminException if the file cannot be read or copied
    */
   public void registerExtensionLocal(String fileName) throws AdminException {
      // The stream is closed even if the copy fails. REPLACE_EXISTING lets registering the same
      // file again overwrite the earlier copy.
      try (InputStream in = configStore.getExtensionFile(fileName)) {
         Files.copy(in, copy(fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e) {
         throw new AdminException(e);
      }
   }

   /**
    * Removes this machine's copy of an extension file; the site keeps the file.
    * @param fileName the name of the file in the configuration store
    */
   public void unregisterExtensionLocal(String fileName) {
      // The result of delete is ignored, so a file that has no copy here is not an error.
      copy(fileName).delete();
   }

   private static File copy(String fileName) {
      // The copy's name is COPY_PREFIX plus the store's file name, the form
      // getAllExtensionFilenames strips back.
      return new File(PathFinder.getEtcDir(true), COPY_PREFIX + fileName);
   }
}
