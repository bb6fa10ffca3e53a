/*
 * Tests the KML content manager against a site whose home is a JUnit temporary directory. One test
 * writes a KMZ from an in-memory KML document, then checks the archive, the item listing and the
 * lookups. The other test checks the failures for an unknown item, for a name with a
 * parent-directory step, and for a config store that has no KML directory. The manager is a shared
 * singleton, so the second test points it back at the site's store in a finally block before it
 * ends.
 */
package com.esri.arcgis.discovery.admin.kml;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.store.ConfigStoreType;
import com.esri.arcgis.discovery.admin.store.file.FSConfigStore;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class KmlContentManagerTest {

    @TempDir
    static Path home;

    static SiteManager site;

    /**
     * Fetched during class initialization, which happens before openSite runs.
     */
    static final KmlContentManager kml = KmlContentManager.getInstance();

    @BeforeAll
    static void openSite() throws Exception {
        // Must be set before the SiteManager.getInstance call on the next line, so the home path
        // is in place when the site manager is first obtained.
        System.setProperty("AGSSERVER", home.toString());
        site = SiteManager.getInstance();
    }

    @AfterAll
    static void leaveSite() throws Exception {
        site.disconnectFromSite();
    }

    /**
     * Builds a minimal KML 2.2 document whose only name element reads "Places". The first test
     * looks for that text inside the generated archive.
     */
    private static Document doc() {
        return XMLUtil.openXMLDocument(StreamUtil.convertToStream(
                "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Places</name></Document></kml>"));
    }

    @Test
    void buildsAKmzInTheKmlDirectoryAndListsTheKmzItems() throws Exception {
        Item places = new Item("places.kmz");
        // The returned id is also stored on the item passed in, as the next assert checks.
        String id = kml.createKmz(doc(), places);
        assertEquals(id, places.getItemID());
        // A non-KMZ package is put straight into the config store, so the listing and lookups
        // below show that only .kmz items count: two packages exist, but getKmzItems returns one.
        Item notes = new Item("notes.txt");
        notes.setItemID("n1");
        site.getConfigStore().putPkg(notes);

        // The archive is expected in the site's first KML directory, under the item's own file
        // name.
        String dir = site.getSystemManager().getAllDirectories(ServerDirectoryType.KML)[0].getDirectoryPath();
        File kmz = new File(dir, "places.kmz");
        try (ZipFile zip = new ZipFile(kmz)) {
            Document inside = XMLUtil.openXMLDocument(zip.getInputStream(zip.getEntry("doc.kml")));
            assertEquals("Places", inside.getElementsByTagName("name").item(0).getTextContent());
        }
        Item[] items = kml.getKmzItems();
        assertEquals(1, items.length);
        assertEquals(id, items[0].getItemID());
        // Lookup by name ignores case: "PLACES.KMZ" finds the item stored as "places.kmz".
        assertEquals(id, kml.getKmzItem("PLACES.KMZ").getItemID());
        assertNull(kml.getKmzItem("notes.txt"));
        // getItemDirectory returns the absolute path of the KMZ file itself, not of the folder
        // that holds it.
        assertEquals(kmz.getAbsolutePath(), kml.getItemDirectory(places));
    }

    @Test
    void unknownItemsNamesOutsideTheDirectoryAndNoKmlDirectoryFail() throws Exception {
        Item unknown = new Item("other.kmz");
        unknown.setItemID("x1");
        AdminException e = assertThrows(AdminException.class, () -> kml.getItemDirectory(unknown));
        // The outer message carries an empty parameter, while the cause names the unknown id "x1".
        assertEquals(AgsadminLogCode.UPLOADED_ITEM_DIR_NOT_FOUND.params("").message(), e.getMessage());
        assertEquals(AgsadminLogCode.INVALID_ITEM_ID.params("x1").message(), e.getCause().getMessage());

        // A name containing "../" makes createKmz fail with KMZ_CREATION_FAILED.
        e = assertThrows(AdminException.class, () -> kml.createKmz(doc(), new Item("../escape.kmz")));
        assertEquals(AgsadminLogCode.KMZ_CREATION_FAILED.message(), e.getMessage());

        // A file-system config store on a fresh folder has no KML directory. With the manager
        // initialized on it, createKmz fails and its cause is KML_DIR_NOT_CONFIGURED.
        ConfigStoreConnection conn = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
        conn.setConfigStoreClass(FSConfigStore.class.getName());
        conn.setConnectionString(home.resolve("empty").toString());
        ConfigStore empty = ConfigStoreFactory.getConfigStore(conn, true);
        kml.initialize(empty);
        try {
            e = assertThrows(AdminException.class, () -> kml.createKmz(doc(), new Item("a.kmz")));
            assertEquals(AgsadminLogCode.KML_DIR_NOT_CONFIGURED.message(), e.getCause().getMessage());
        } finally {
            // Restores the site's own store whether or not the assert above passed.
            kml.initialize(site.getConfigStore());
        }
    }
}
