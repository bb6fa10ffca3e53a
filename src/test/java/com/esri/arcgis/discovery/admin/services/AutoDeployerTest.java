/*
 * Builds one shared site with a single-machine "default" cluster. It fills the auto-deploy
 * directory with folder, service, description, thumbnail and metric files, then checks what
 * autodeployServicesToDefaultCluster creates from them. The static services and clusters handles
 * and the deploy files are shared by both tests. For that reason the failure test restores the
 * server directory and services file it breaks in finally blocks, whichever order the tests run
 * in.
 */
package com.esri.arcgis.discovery.admin.services;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.util.PathFinder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoDeployerTest {

  @TempDir
  static Path home;
  static ServiceManager services;
  static ClusterManager clusters;
  static final String ROADS = service("Roads", "MapServer",
      "<Thumbnail>roads.png</Thumbnail><Properties><FilePath>${AGSSERVER}/roads.mxd</FilePath></Properties>");

  /**
   * Paths are relative to the auto-deploy directory, and parent directories are created so nested
   * files such as thumbnails/... can be written.
   */
  static void write(String file, String text) throws Exception {
    Path path = Path.of(PathFinder.getAutoDeployDir(true), file);
    Files.createDirectories(path.getParent());
    Files.writeString(path, text);
  }

  /**
   * The extra XML in more is pasted raw inside the single Service element, after the STARTED
   * configured state.
   */
  static String service(String name, String type, String more) {
    return "<Services><Service><Name>" + name + "</Name><Type>" + type + "</Type><ConfiguredState>STARTED</ConfiguredState>"
        + more + "</Service></Services>";
  }

  /**
   * The file-system config store uses its connection string as its root directory, so tests can
   * inspect or delete stored files directly.
   */
  static Path storeDir() throws Exception {
    return Path.of(SiteManager.getInstance().getConfigStore().getConfigStoreConnection().getConnectionString());
  }

  @BeforeAll
  static void site() throws Exception {
    SiteManager site = TestSite.open(home);
    TestSite.createCluster("default", TestSite.registerThisMachine());
    services = site.getServiceManager();
    clusters = site.getClusterManager();
    // The file that ROADS's FilePath points at once the placeholder is expanded.
    Files.writeString(home.resolve("roads.mxd"), "roads");
    write("folders.xml", "<Folders><Folder><Name>Utilities</Name></Folder><Folder><Name>Imagery</Name></Folder></Folders>");
    // The unsuffixed services.xml describes services for the root folder, while
    // services_Utilities.xml below targets the Utilities folder.
    write("services.xml", service("Geometry", "GeometryServer", "<Description>Geometric operations</Description>"));
    write("services_Utilities.xml", ROADS);
    write("servicedescriptions.properties", "folder.Utilities.description=Utility services\n"
        + "service.Utilities.Roads.iteminfo.description=The roads\nservice.Utilities.Roads.iteminfo.summary=Roads\n"
        + "service.Utilities.Roads.iteminfo.tags=roads,streets\n");
    // The thumbnail sits under thumbnails/<name>.<type>/ and its file name matches the Thumbnail
    // element in ROADS.
    write("thumbnails/Roads.MapServer/roads.png", "png");
    write("metrics/requests.json", "{\"reportname\":\"requests\",\"since\":\"LAST_DAY\",\"queries\":[]}");
  }

  @AfterAll
  static void leave() throws Exception {
    TestSite.close();
  }

  @Test
  void deploysTheFolderToTheDefaultClusterAndMergesTheSitesGeometryService() throws Exception {
    // A GeometryServer already exists in the site, with 2 minimum instances and the summary
    // "kept", so the checks below can show which of its settings survive the deploy.
    services.createFolder(new Folder("Tools"));
    Service geometry = new Service("Geom", "GeometryServer");
    geometry.setMinInstancesPerNode(2);
    services.createService("Tools", geometry, false);
    services.updateServiceItemInfo("Tools", "Geom", "GeometryServer",
        new ServiceItemInfo("{\"summary\":\"kept\",\"tags\":[\"geometry\"]}"));

    clusters.autodeployServicesToDefaultCluster();

    assertNotNull(services.getFolder("Utilities"));
    assertNotNull(services.getFolder("Imagery"));
    Service roads = services.getService("Utilities", "Roads", "MapServer");
    assertEquals("default", roads.getClusterName());
    assertEquals(State.STARTED, roads.getConfiguredState());
    assertEquals(home + "/roads.mxd", roads.getProperties().get("FilePath"));
    JSONObject itemInfo = services.getServiceItemInfo("Utilities", "Roads", "MapServer").toJSON();
    assertEquals("The roads", itemInfo.getString("description"));
    assertEquals("Roads", itemInfo.getString("summary"));
    assertEquals("[\"roads\",\"streets\"]", itemInfo.getJSONArray("tags").toString());
    assertEquals("roads.png", itemInfo.getString("thumbnail"));
    // The thumbnail is copied into the store's iteminfo tree, not just named in the item info.
    try (Stream<Path> files = Files.walk(storeDir().resolve("iteminfo"))) {
      assertTrue(files.anyMatch(f -> f.toString().endsWith("roads.png")));
    }
    assertNotNull(SiteManager.getInstance().getConfigStore().getMetric("requests"));

    // The root-folder Geometry service from services.xml is not created. Its description is merged
    // into the site's existing GeometryServer in Tools instead, and that service's own instance
    // count and item info summary are kept.
    assertNull(services.getService("", "Geometry", "GeometryServer"));
    Service merged = services.getService("Tools", "Geom", "GeometryServer");
    assertEquals("Geometric operations", merged.getDescription());
    assertEquals(2, merged.getMinInstancesPerNode());
    assertEquals(State.STARTED, merged.getConfiguredState());
    assertEquals("kept", services.getServiceItemInfo("Tools", "Geom", "GeometryServer").toJSON().getString("summary"));
  }

  @Test
  void aMissingServerDirectoryOrABadServicesFileEndsTheDeploy() throws Exception {
    ConfigStore store = SiteManager.getInstance().getConfigStore();
    ServerDirectory index = store.getAllServerDirs(ServerDirectoryType.INDEX)[0];
    // Deleting the "_"-prefixed record file of the first INDEX directory removes it from the
    // store. The deploy then fails with an AdminException wrapping a plain Exception.
    Files.delete(storeDir().resolve("serverdirs").resolve("_" + index.getName()));
    try {
      AdminException e = assertThrows(AdminException.class, () -> clusters.autodeployServicesToDefaultCluster());
      assertEquals(Exception.class, e.getCause().getClass());
    } finally {
      // The record is put back even if the assertion fails, so the other test still finds the
      // index directory.
      store.putServerDir(index);
    }
    // A non-numeric MaxStartupTime makes the deploy fail with NumberFormatException as the cause;
    // ROADS is rewritten afterwards for the other test.
    write("services_Utilities.xml", service("Rivers", "MapServer", "<MaxStartupTime>soon</MaxStartupTime>"));
    try {
      assertInstanceOf(NumberFormatException.class,
          assertThrows(AdminException.class, () -> clusters.autodeployServicesToDefaultCluster()).getCause());
    } finally {
      write("services_Utilities.xml", ROADS);
    }
  }
}
