package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the site's registered data items: a tree under the fixed roots <code>/fileShares</code> and
 * <code>/enterpriseDatabases</code>. Each root is stored with its items in the configuration store and
 * read from it by every operation, so all machines of the site see the same items.
 */
public class DataspaceManager implements ResourceManager {

    /**
     * Each root is stored as its own item. An item belongs to the first root that equals its path
     * or is an ancestor of it.
     */
    private static final String[] ROOT_PATHS = {"/fileShares", "/enterpriseDatabases"};

    // The property of an enterprise database's connection string that names its server
    private static final String SERVER = "SERVER";

    private ConfigStore configStore;

    private final Logger logger = LoggerFactory.getAdminLogger(
            PathFinder.getDefaultLogHomeDir(),
            PathFinder.getEtcDir(false),
            PathFinder.getDefaultStatsDir());

    @Override
    public synchronized void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException {
        this.configStore = configStore;
        // The roots are created only when the store has none, so a repeated initialize, or one on
        // another machine, keeps the stored trees. If only some roots exist, the missing ones are
        // not added.
        if (configStore.getRootDataItems().length == 0) {
            for (String rootPath : ROOT_PATHS) {
                configStore.putDataItem(new DataItem.Builder(rootPath, DataItemType.ROOT).build());
            }
        }
    }

    @Override
    public synchronized void refresh(ConfigStore configStore) throws AdminException {
        // Only the store is swapped, because every operation reads the roots from the store.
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
     * Registers an item under its registered parent and stores the parent's tree.
     *
     * @return SUCCESS, EXISTS, or PARENT_NOT_REGISTERED (also for an item outside the roots)
     */
    public synchronized DataItemRegisterResult registerItem(DataItem dataItem) throws AdminException {
        // An item outside both roots has no root and is reported as PARENT_NOT_REGISTERED, not as
        // an exception.
        DataItem root = getRoot(dataItem.getPath());
        if (root == null) {
            return DataItemRegisterResult.PARENT_NOT_REGISTERED;
        }
        DataItemRegisterResult result = root.registerItem(dataItem);
        if (result == DataItemRegisterResult.SUCCESS) {
            // The whole root is written back with its tree, since the store keeps one entry per
            // root.
            configStore.putDataItem(root);
        }
        return result;
    }

    /**
     * @return the item at the path, with its children; null when none is registered
     */
    public synchronized DataItem findItem(String itemPath) throws AdminException {
        String path = DataItem.normalizePath(itemPath);
        DataItem root = getRoot(path);
        return root == null ? null : root.findItemByPath(path);
    }

    /**
     * @return the item of that id, null when none is registered
     */
    public synchronized DataItem findItemById(String itemId) throws AdminException {
        // Roots are searched in the order the store returns them, and the first match wins.
        for (DataItem root : configStore.getRootDataItems()) {
            DataItem item = root.findItemById(itemId);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /**
     * Adds the items of a type at and below a path to a list.
     */
    public synchronized void getAllItems(String rootPath, DataItemType type, List<DataItem> items)
            throws AdminException {
        DataItem item = findItem(rootPath);
        if (item != null) {
            // Nothing is added when no item is registered at the path. The list is only appended
            // to, never cleared.
            items.addAll(item.getItemsByType(Arrays.asList(type)));
        }
    }

    /**
     * @return the registered items the filter selects
     */
    public synchronized List<DataItem> findItems(DataItemFilter filter) throws AdminException {
        List<DataItem> items = new ArrayList<>();
        for (DataItem root : configStore.getRootDataItems()) {
            // The items of each root are appended in root order. An empty type list selects every
            // item.
            items.addAll(root.getItemsByType(filter.getTypes()));
        }
        return items;
    }

    /**
     * Records that a service refers to an item.
     *
     * @return whether the reference is new
     * @throws AdminException when no item is registered at the path
     */
    public synchronized boolean addReference(String itemPath, String reference) throws AdminException {
        return updateReference(itemPath, reference, true);
    }

    /**
     * Removes a service's reference to an item.
     *
     * @return whether the item had the reference
     * @throws AdminException when no item is registered at the path
     */
    public synchronized boolean removeReference(String itemPath, String reference) throws AdminException {
        return updateReference(itemPath, reference, false);
    }

    /**
     * Checks which items this machine reaches: the folder of a file share must exist here, the server of
     * an enterprise database (the SERVER of its connection string) must resolve here.
     *
     * @return <code>{"items": [{"dataItem": path, "valid": true|false}, ...]}</code>, read by
     *         {@link DataItemValidationResult#getAllInvalid(JSONObject)}
     */
    public JSONObject validateItems(List<DataItem> items) {
        // Needs no lock: it reads only the given items, this machine's file system and name
        // resolution, never the store.
        JSONArray results = new JSONArray();
        for (DataItem item : items) {
            results.put(new DataItemValidationResult(item.getPath(), isReachable(item)).toJson());
        }
        return new JSONObject().put(DataItem.DATA_ITEMS, results);
    }

    /**
     * Connects this machine to the data of a registered item.
     *
     * @throws AdminException when the item is not registered or this machine does not reach it
     */
    public synchronized void updateDataStoreConnectionLocal(String itemPath) throws AdminException {
        // Throws DATA_ITEM_NOT_FOUND both for a path outside the roots and for a path with nothing
        // registered.
        DataItem item = getRegisteredItem(getRoot(DataItem.normalizePath(itemPath)), itemPath);
        // This only checks reachability; on success nothing is changed or stored.
        if (!isReachable(item)) {
            throw new AdminException(
                    AgsadminLogCode.DATA_ITEM_UNREACHABLE.params(itemPath, AGSIPUtil.getFQLocalHost()));
        }
    }

    /**
     * Writes the names of the site's machines into the info of every ArcGIS Data Store item, which admits
     * connections from those machines only.
     *
     * @param failOnError whether a failure is thrown (a machine joins) or only logged (one leaves)
     */
    public synchronized void updateMachinesListInDataStore(boolean failOnError) throws AdminException {
        try {
            // The list is built once, and the same array is put into the info of every matching
            // item.
            JSONArray machines = new JSONArray();
            for (ServerMachine machine : configStore.getAllServerMachines()) {
                machines.put(machine.getMachineName());
            }
            // Every root is written back, even one that holds no ArcGIS Data Store item.
            for (DataItem root : configStore.getRootDataItems()) {
                for (DataItem item : root.getItemsByType(Arrays.asList(DataItemType.EGDB))) {
                    if (DataItem.ARCGIS_DATA_STORE.equals(item.getProvider())) {
                        // An item without info gets a new object holding only the machine list.
                        // Existing info keeps its other keys, and its machines are replaced.
                        JSONObject info = item.getInfo() == null ? new JSONObject() : item.getInfo();
                        item.setInfo(info.put(ServerMachine.MACHINES, machines));
                    }
                }
                configStore.putDataItem(root);
            }
        } catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.DATA_STORE_MACHINES_UPDATE_FAILED, e);
            if (failOnError) {
                throw new AdminException(AgsadminLogCode.DATA_STORE_MACHINES_UPDATE_FAILED, e);
            }
        }
    }

    private boolean updateReference(String itemPath, String reference, boolean add) throws AdminException {
        // The path is normalized before the root is looked up, as in findItem.
        DataItem root = getRoot(DataItem.normalizePath(itemPath));
        DataItem item = getRegisteredItem(root, itemPath);
        boolean changed = add ? item.addReference(reference) : item.removeReference(reference);
        // Stored only when the reference set changed, so adding a present reference or removing an
        // absent one writes nothing.
        if (changed) {
            configStore.putDataItem(root);
        }
        return changed;
    }

    /**
     * Null for a path outside both roots.
     */
    private DataItem getRoot(String path) throws AdminException {
        for (DataItem root : configStore.getRootDataItems()) {
            if (root.getPath().equals(path) || root.isDescendantPath(path)) {
                return root;
            }
        }
        return null;
    }

    private static DataItem getRegisteredItem(DataItem root, String itemPath) throws AdminException {
        DataItem item = root == null ? null : root.findItemByPath(DataItem.normalizePath(itemPath));
        if (item == null) {
            throw new AdminException(AgsadminLogCode.DATA_ITEM_NOT_FOUND.params(itemPath));
        }
        return item;
    }

    /**
     * A FOLDER is reachable when its info path is an existing directory here. Any other type is
     * read as key=value pairs split by ';'. For example, "SERVER=db1;INSTANCE=x" checks that host
     * db1 resolves.
     */
    private static boolean isReachable(DataItem item) {
        String infoPath = DataItem.getInfoPath(item);
        if (item.getType() == DataItemType.FOLDER) {
            return new File(infoPath).isDirectory();
        }
        for (String property : infoPath.split(";")) {
            String[] pair = property.split("=", 2);
            // Keys match trimmed and ignoring case, and the first SERVER entry decides. The limit
            // of 2 keeps any '=' inside the value.
            if (pair.length == 2 && pair[0].trim().equalsIgnoreCase(SERVER)) {
                return !pair[1].trim().isEmpty() && IPUtil.isValidHost(pair[1].trim());
            }
        }
        // A connection string with no SERVER entry counts as unreachable.
        return false;
    }
}
