import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;

import java.nio.file.Files;

/**
 * The callers' part of the site's administration, in short: opens the site on a new home folder and
 * prints what its configuration store holds.
 */
public class SiteExample {

  public static void main(String[] args) throws Exception {
    System.setProperty("AGSSERVER", Files.createTempDirectory("agsserver").toString());
    SiteManager site = SiteManager.getInstance();
    ConfigStore store = site.getConfigStore();
    System.out.println("home: " + System.getProperty("AGSSERVER"));
    System.out.println("configuration store: " + store.getConfigStoreConnection().getConnectionString());
    System.out.println("site configured: " + site.isSiteConfigured() + ", site key present: " + store.siteKeyExists());
    for (ServerDirectory dir : store.getAllServerDirs())
      System.out.println("server directory: " + dir.getDirectoryPath() + " (" + dir.getVirtualPath() + ")");
  }
}
