/*
 * Tests DataspaceManager and DataItem: registering items under their roots, references and their
 * counts, path rules, JSON and store round trips, and validation of what this machine can reach.
 * Each test gets its own temporary home, set as AGSSERVER before SiteManager.getInstance opens a
 * site there, and leaves that site afterwards, so no state carries between tests. register builds
 * an item with the Builder and item parses JSON. assertFails compares a thrown message with the
 * log code's message for the given parameters.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import static com.esri.arcgis.discovery.admin.dataspace.DataItemRegisterResult.*;
import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import org.json.JSONObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataspaceManagerTest {

    /**
     * This is an instance field, so each test gets a new empty folder and therefore a new site.
     */
    @TempDir
    Path home;

    DataspaceManager data;

    @BeforeEach
    void openSite() throws Exception {
        System.setProperty("AGSSERVER", home.toString());
        data = SiteManager.getInstance().getDataspaceManager();
    }

    @AfterEach
    void leaveSite() throws Exception {
        // Leaving closes the site, so the next test's getInstance opens on its own home.
        SiteManager.getInstance().disconnectFromSite();
    }

    private static DataItem item(String json) throws AdminException {
        return DataItem.fromJson(new JSONObject(json));
    }

    private DataItemRegisterResult register(String path, DataItemType type) throws AdminException {
        return data.registerItem(new DataItem.Builder(path, type).build());
    }

    private static <T extends Throwable> void assertFails(Class<T> type, AgsadminLogCode code, Object[] params,
            org.junit.jupiter.api.function.Executable call) {
        assertEquals(code.params(params).message(), assertThrows(type, call).getMessage());
    }

    @Test
    void registersItemsUnderTheirRootsAndFindsThemByPathIdTypeAndReferences() throws Exception {
        // The item is registered from JSON with id m1, which findItemById returns below.
        assertEquals(SUCCESS, data.registerItem(item("{path:'/fileShares/maps',type:'folder',id:'m1'}")));
        assertEquals(SUCCESS, register("/fileShares/maps/old", DataItemType.FOLDER));
        assertEquals(SUCCESS, register("/enterpriseDatabases/gis", DataItemType.EGDB));
        assertTrue(data.addReference("/fileShares/maps", "/services/A.MapServer"));
        // This is the same item written with extra slashes and the same reference, so the answer
        // is false because the reference is already there.
        assertFalse(data.addReference("/fileShares//maps/", "/services/A.MapServer"));
        assertTrue(data.addReference("/fileShares/maps/old", "/services/B.MapServer"));
        assertTrue(data.addReference("/fileShares/maps/old", "/services/C.MapServer"));
        // Only B is left on the child.
        assertTrue(data.removeReference("/fileShares/maps/old", "/services/C.MapServer"));

        // Extra and trailing slashes are normalized before the lookup.
        DataItem maps = data.findItem("//fileShares//maps/");
        assertEquals("/fileShares/maps", maps.getPath());
        assertEquals("/fileShares/maps/old (FOLDER)", maps.getChildren().iterator().next().toString());
        assertEquals(Arrays.asList("/services/A.MapServer"), new ArrayList<>(maps.getReferences()));
        // The total counts A on maps plus B on its child, which gives 2. The root /fileShares sums
        // the same two references.
        assertEquals(2, maps.toJson().getInt("totalRefCount"));
        assertEquals(2, data.findItem("/fileShares").toJson().getInt("totalRefCount"));
        assertEquals("/fileShares/maps", data.findItemById("m1").getPath());
        // Lookup goes by full path, so the child's last segment alone finds nothing.
        assertNull(data.findItem("/fileShares/old"));
        assertNull(data.findItemById("m2"));

        List<DataItem> folders = new ArrayList<>();
        // getAllItems appends to the list. The second call adds nothing, because
        // /enterpriseDatabases holds no folders.
        data.getAllItems("/fileShares", DataItemType.FOLDER, folders);
        data.getAllItems("/enterpriseDatabases", DataItemType.FOLDER, folders);
        assertEquals("[/fileShares/maps (FOLDER), /fileShares/maps/old (FOLDER)]", folders.toString());
        assertEquals("[/enterpriseDatabases/gis (EGDB)]",
                data.findItems(DataItemFilter.newTypesOnlyFilter(Arrays.asList(DataItemType.EGDB))).toString());
        // An empty type list matches every item: the two roots and the three registered items.
        assertEquals(5, data.findItems(DataItemFilter.newTypesOnlyFilter(new ArrayList<DataItemType>())).size());
    }

    @Test
    void registrationAnswersForUnregisteredParentsDuplicatesAndBadItems() throws Exception {
        assertEquals(SUCCESS, register("/fileShares/a.b", DataItemType.FOLDER));
        // A trailing slash names the same item, so it already exists.
        assertEquals(EXISTS, register("/fileShares/a.b/", DataItemType.FOLDER));
        // This fails even though a.b is registered, so the dot in a.b is matched literally, not as
        // a pattern.
        assertEquals(PARENT_NOT_REGISTERED, register("/fileShares/aXb/c", DataItemType.FOLDER));
        assertEquals(PARENT_NOT_REGISTERED, register("/fileShares/none/c", DataItemType.FOLDER));
        assertEquals(PARENT_NOT_REGISTERED, register("/elsewhere/c", DataItemType.FOLDER));
        // Registering the root itself answers PARENT_NOT_REGISTERED, not EXISTS.
        assertEquals(PARENT_NOT_REGISTERED, register("/fileShares", DataItemType.ROOT));
        // A parenthesis in a path is also taken literally.
        assertEquals(SUCCESS, register("/fileShares/p(1", DataItemType.FOLDER));
        assertEquals(SUCCESS, register("/fileShares/p(1/c", DataItemType.FOLDER));
        // A registered parent does not make an unregistered child findable.
        assertNull(data.findItem("/fileShares/p(1/c/d"));

        // A path without a leading slash fails in parsing with IllegalArgumentException. The
        // missing or unknown fields below fail with AdminException.
        assertFails(IllegalArgumentException.class, AgsadminLogCode.INVALID_ITEM_PATH, null,
                () -> item("{path:'fileShares/x',type:'folder'}"));
        assertFails(AdminException.class, AgsadminLogCode.NO_ITEM_PATH, null, () -> item("{type:'folder'}"));
        assertFails(AdminException.class, AgsadminLogCode.NO_ITEM_TYPE, null, () -> item("{path:'/fileShares/x'}"));
        assertFails(AdminException.class, AgsadminLogCode.INVALID_ITEM_TYPE, null,
                () -> item("{path:'/fileShares/x',type:'share'}"));
        // A Builder without a type fails when it is built.
        assertFails(IllegalStateException.class, AgsadminLogCode.PATH_TYPE_MISSING, null,
                () -> new DataItem.Builder().path("/fileShares/x").build());
        // Adding a reference to an unregistered item fails instead of answering false.
        assertFails(AdminException.class, AgsadminLogCode.DATA_ITEM_NOT_FOUND, new Object[] {"/fileShares/x"},
                () -> data.addReference("/fileShares/x", "/services/A.MapServer"));
    }

    @Test
    void pathsAreValidatedNormalizedAndSplitAtTheirLastSlash() {
        // A path is valid when, after trimming, it starts with a slash and has a non-empty
        // segment. Repeated and trailing slashes are allowed.
        for (String path : new String[] {"/a", "//a//b/", "/a b/c.d", " /a/"}) {
            assertTrue(DataItem.isValidItemPath(path), path);
        }
        for (String path : new String[] {"", "/", "///", "a/b", "a", null}) {
            assertFalse(DataItem.isValidItemPath(path), path);
        }
        assertTrue(DataItem.isRootItemPath("/a"));
        assertFalse(DataItem.isRootItemPath("/a/b"));
        // The path is trimmed, repeated slashes are collapsed and the trailing slash is dropped.
        // The parent is everything before the last slash.
        DataItem item = new DataItem.Builder(" //a//b/ ", DataItemType.FOLDER).build();
        assertEquals("/a/b", item.getPath());
        assertEquals("/a", item.getParentPath());
        // A root item has no parent.
        assertNull(new DataItem.Builder("/a/", DataItemType.ROOT).build().getParentPath());
    }

    @Test
    void itemsKeepEveryFieldThroughJsonListsAndTheStore() throws Exception {
        // This item has every field set and serves as the expected JSON after the store round
        // trip.
        JSONObject json = new JSONObject("{path:'/enterpriseDatabases/ds',type:'egdb',id:'d1',clientPath:'C:/ds',"
                + "provider:'" + DataItem.ARCGIS_DATA_STORE + "',references:['/services/A.MapServer'],"
                + "info:{connectionString:'SERVER=localhost;DATABASE=gis'}}");
        assertEquals(SUCCESS, data.registerItem(DataItem.fromJson(json)));
        assertEquals(SUCCESS, data.registerItem(item("{path:'/enterpriseDatabases/ds/part',type:'egdb'}")));

        // Leaving and reopening the site makes the manager read the items back from the store.
        SiteManager.getInstance().disconnectFromSite();
        data = SiteManager.getInstance().getDataspaceManager();
        DataItem ds = data.findItem("/enterpriseDatabases/ds");
        // toJson adds the count of references, here the single one.
        json.put("totalRefCount", 1);
        assertTrue(json.similar(ds.toJson()), ds.toJson().toString());
        // The child is listed under its parent, indented by two spaces.
        assertEquals("/enterpriseDatabases/ds (EGDB)\n  /enterpriseDatabases/ds/part (EGDB)", ds.deepToString());
        // For this item the info path is its connection string.
        assertEquals("SERVER=localhost;DATABASE=gis", DataItem.getInfoPath(ds));

        List<DataItem> items = Arrays.asList(ds, ds.getChildren().iterator().next());
        JSONObject list = DataItem.toItemsJson(items);
        // Writing the list, parsing its text and writing it again gives equal JSON.
        assertTrue(list.similar(DataItem.toItemsJson(DataItem.fromJsonItems(new JSONObject(list.toString())))));
        // A null list still writes an empty items array.
        assertEquals(0, DataItem.toItemsJson(null).getJSONArray(DataItem.DATA_ITEMS).length());
    }

    @Test
    void validatesWhatThisMachineReachesAndKeepsTheMachinesInTheDataStore() throws Exception {
        // here points at the existing home folder, and gone points at a folder that was never
        // created.
        data.registerItem(item("{path:'/fileShares/here',type:'folder',info:{path:'" + home + "'}}"));
        data.registerItem(item("{path:'/fileShares/gone',type:'folder',info:{path:'" + home.resolve("gone") + "'}}"));
        // The connection string holds a server entry with spaces around its name and value, while
        // noserver has no server entry.
        data.registerItem(item("{path:'/enterpriseDatabases/ds',type:'egdb',provider:'" + DataItem.ARCGIS_DATA_STORE
                + "',info:{connectionString:'DATABASE=gis; server = localhost'}}"));
        data.registerItem(item("{path:'/enterpriseDatabases/noserver',type:'egdb',info:{connectionString:'DATABASE=gis'}}"));

        List<DataItem> items = new ArrayList<>();
        data.getAllItems("/fileShares", DataItemType.FOLDER, items);
        data.getAllItems("/enterpriseDatabases", DataItemType.EGDB, items);
        List<String> invalid = new ArrayList<>();
        for (DataItemValidationResult result : DataItemValidationResult.getAllInvalid(data.validateItems(items))) {
            invalid.add(result.getDataItem());
        }
        // Only the missing folder and the database without a server fail, in the order the items
        // were collected.
        assertEquals(Arrays.asList("/fileShares/gone", "/enterpriseDatabases/noserver"), invalid);

        data.updateDataStoreConnectionLocal("/enterpriseDatabases/ds");
        // The error names the item and this machine's fully qualified host name.
        assertFails(AdminException.class, AgsadminLogCode.DATA_ITEM_UNREACHABLE,
                new Object[] {"/fileShares/gone", com.esri.arcgis.discovery.util.AGSIPUtil.getFQLocalHost()},
                () -> data.updateDataStoreConnectionLocal("/fileShares/gone"));
        assertFails(AdminException.class, AgsadminLogCode.DATA_ITEM_NOT_FOUND, new Object[] {"/fileShares/none"},
                () -> data.updateDataStoreConnectionLocal("/fileShares/none"));

        // The machines are stored directly in the config store.
        data.getConfigStore().putServerMachine(new ServerMachine("M1"));
        data.getConfigStore().putServerMachine(new ServerMachine("M2"));
        // The machine names go into the info of the data store item only. noserver, which lacks
        // that provider, gets none.
        data.updateMachinesListInDataStore(true);
        assertEquals("[\"M1\",\"M2\"]",
                data.findItem("/enterpriseDatabases/ds").getInfo().getJSONArray(ServerMachine.MACHINES).toString());
        assertFalse(data.findItem("/enterpriseDatabases/noserver").getInfo().has(ServerMachine.MACHINES));
        data.getConfigStore().removeServerMachine("M2");
        // After M2 is removed, the next update drops it from the list.
        data.updateMachinesListInDataStore(false);
        assertEquals("[\"M1\"]",
                data.findItem("/enterpriseDatabases/ds").getInfo().getJSONArray(ServerMachine.MACHINES).toString());
    }
}
