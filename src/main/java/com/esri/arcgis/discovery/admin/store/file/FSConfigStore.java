/*
 * Maps each ConfigStore call to a kind folder and a chain of keys, then goes through put, get,
 * all, exists or remove, which build the path with file and name and move whole serialized objects
 * in and out of single files. connect has to run first, because every data, lock and extension
 * path is built on the root it sets. Several entities are not stored as themselves: machines and
 * startup reports as arrays of fields; metrics, item info and platform services as JSON text; data
 * items as XML text; system properties as their text form; job attributes as name/value entries.
 * Each reader rebuilds these in the matching shape. Locking is kept apart from the data files:
 * every acquire and release pair goes through lock and unlock, which combine a per-path
 * ReentrantLock shared by all instances in the JVM with an OS file lock, and must be called in
 * matched pairs on the same thread.
 */
package com.esri.arcgis.discovery.admin.store.file;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.Dataspace;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.TokenManagerConfig;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.iteminfo.Metadata;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupReport;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupState;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.DeploymentConfig;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.admin.system.WebAdaptor;
import com.esri.arcgis.discovery.admin.system.WebAdaptorConfig;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformService;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.util.RSACrypto;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.util.XMLUtil;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A configuration store in a folder (the connection string), shared by the machines of a site. Each
 * entity is one file of Java-serialized data at <code>&lt;folder&gt;/&lt;kind&gt;/_&lt;key&gt;...</code>;
 * keys are compared without case. Nothing is cached, so every instance and process sees the same data.
 * Locks are re-entrant per thread and hold across the processes of a machine (a file lock under
 * <code>locks</code>).
 */
public class FSConfigStore implements ConfigStore {

    /**
     * One ReentrantLock per absolute lock-file path, static so that every instance in this JVM
     * that locks the same site, machine, cluster, metric or service waits on the same object; lock
     * creates it on first use and nothing in this class removes it.
     */
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<String, ReentrantLock>();
    /**
     * The open FileChannel whose OS lock is held for a lock path, keyed like LOCKS; lock adds it
     * when a thread first takes the lock, and unlock closes and removes it at that thread's last
     * release.
     */
    private static final Map<String, FileChannel> LOCK_FILES = new ConcurrentHashMap<String, FileChannel>();

    /**
     * Only handed back by getConfigStoreConnection; no path is built from it.
     */
    private ConfigStoreConnection connection;
    /**
     * The folder named by the connection string, set by connect; every data, lock and extension
     * file sits below it.
     */
    private File root;

    // ---------------------------------------------------------------- entities

    private static String name(String key) {
        // The leading "_" lets entries tell entity files from the ".put" temp files, and it also
        // keeps a key such as ".." from naming a parent folder. Lowercasing with Locale.ROOT makes
        // keys case-blind whatever the default locale, and URL encoding turns any key into a
        // single name segment. Example: "My Service.MapServer" becomes "_my+service.mapserver". A
        // null key gets the same name as an empty one.
        return "_" + URLEncoder.encode(key == null ? "" : key.toLowerCase(Locale.ROOT), StandardCharsets.UTF_8);
    }

    /**
     * Each key adds one level under root/kind, so file("services", "Maps", "Roads.MapServer") is
     * root/services/_maps/_roads.mapserver. With no keys the result is the kind folder itself,
     * which is how entries and all list a whole kind. kind is not encoded, so a value such as
     * "locks/site" opens nested folders.
     */
    private File file(String kind, String... keys) {
        File f = new File(this.root, kind);
        for (String key : keys) {
            f = new File(f, name(key));
        }
        return f;
    }

    /**
     * Wraps any I/O or deserialization failure as CONFIG_STORE_ACCESS_FAILED naming the file,
     * keeping the cause for the log.
     */
    private static AdminException failed(File f, Exception e) {
        return new AdminException(AgsadminLogCode.CONFIG_STORE_ACCESS_FAILED.params(f), e);
    }

    /**
     * Creates the missing folders, writes the value to a temp file in the target's own folder,
     * then renames the temp file over the target. Because the rename stays within one folder and
     * is atomic, a reader in another process sees either the whole old file or the whole new one.
     * If the platform cannot move atomically, or the value is not Serializable, an IOException is
     * thrown and reported like any other failure.
     */
    private void put(Object value, String kind, String... keys) throws AdminException {
        File f = file(kind, keys);
        try {
            f.getParentFile().mkdirs();
            // The ".put" prefix has no leading underscore, so entries never lists a temp file
            // while it exists.
            File tmp = File.createTempFile(".put", null, f.getParentFile());
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
                out.writeObject(value);
            }
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw failed(f, e);
        }
    }

    /**
     * A missing file reads as null, and so does a directory, because FileInputStream cannot open
     * one. Readers treat that null as "not stored". Other I/O errors, and classes missing from the
     * classpath, raise an AdminException. The cast is unchecked, so asking for the wrong type
     * shows up later as a ClassCastException where the value is used.
     */
    @SuppressWarnings("unchecked")
    private static <T> T read(File f) throws AdminException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
            return (T) in.readObject();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException | ClassNotFoundException e) {
            throw failed(f, e);
        }
    }

    /**
     * The type returned is whatever the matching put wrote; the caller's target type only drives
     * the unchecked cast.
     */
    private <T> T get(String kind, String... keys) throws AdminException {
        return read(file(kind, keys));
    }

    /**
     * Keeps only names that start with "_", so temp files and anything else not written by put are
     * left out. listFiles returns null when the folder is missing (nothing stored yet) or
     * unreadable, and that becomes an empty array. Sorting by path gives every caller a stable
     * order, which for startup reports is oldest first.
     */
    private File[] entries(String kind, String... keys) {
        File[] files = file(kind, keys).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String n) {
                return n.startsWith("_");
            }
        });
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    /**
     * Reads each listed entry and drops nulls. Subfolders, such as a job's folder or a service's
     * item info folder, are skipped rather than failing, and so are files deleted between listing
     * and reading. Order follows the encoded, lowercased keys.
     */
    private <T> List<T> all(String kind, String... keys) throws AdminException {
        List<T> values = new ArrayList<T>();
        for (File f : entries(kind, keys)) {
            T value = read(f);
            if (value != null) values.add(value);
        }
        return values;
    }

    /**
     * Also true for a folder, which is how startup reports mark themselves active.
     */
    private boolean exists(String kind, String... keys) {
        return file(kind, keys).exists();
    }

    /**
     * Deletes the entity's file or its whole folder tree. A missing target does nothing, and any
     * failure to delete is ignored.
     */
    private void remove(String kind, String... keys) {
        delete(file(kind, keys));
    }

    /**
     * Children go first because File.delete removes only empty folders. Its return values are
     * ignored, so a partly failed delete is not reported.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        f.delete();
    }

    // ---------------------------------------------------------------- locks

    private void lock(long waitTime, String kind, String... keys) throws AdminException {
        // Lock files live in their own tree under root/locks, so they never appear among the
        // entity files of the same kind. Keys are turned into names exactly as for data, so keys
        // that differ only in case share one lock.
        File f = file("locks/" + kind, keys);
        // The absolute path is the identity that LOCKS and LOCK_FILES share within this JVM.
        String id = f.getAbsolutePath();
        // putIfAbsent followed by get makes two threads racing on a new path end up with the same
        // ReentrantLock.
        LOCKS.putIfAbsent(id, new ReentrantLock());
        ReentrantLock lock = LOCKS.get(id);
        // A re-entrant call only raises the hold count and leaves the file lock alone: the channel
        // is already held, and it is released only when unlock reaches the last hold.
        if (lock.isHeldByCurrentThread()) {
            lock.lock();
            return;
        }
        // The deadline is set before the first wait, so waitTime bounds both stages together. With
        // waitTime 5000 and 3000 ms spent on the in-process lock, the file lock is tried for about
        // 2000 ms more. A negative waitTime waits without limit; zero makes one attempt at each
        // stage.
        long deadline = waitTime < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + waitTime;
        try {
            // The in-process lock comes first because an OS file lock belongs to the whole JVM and
            // cannot order threads within it. Only the thread that holds the ReentrantLock goes on
            // to the channel. When tryLock times out nothing is held yet, and timeout's error is
            // thrown directly.
            if (waitTime < 0) lock.lockInterruptibly();
            else if (!lock.tryLock(waitTime, TimeUnit.MILLISECONDS)) throw timeout(f, kind, keys);
            FileChannel channel = null;
            try {
                f.getParentFile().mkdirs();
                // CREATE makes the lock file on first use; this class only locks the file and
                // never writes to it.
                channel = FileChannel.open(f.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                // tryLock returns null at once while another process holds the lock, so the loop
                // polls every 50 ms until the shared deadline.
                while (channel.tryLock() == null) {
                    if (System.currentTimeMillis() >= deadline) {
                        channel.close();
                        throw timeout(f, kind, keys);
                    }
                    Thread.sleep(50);
                }
                // The channel must stay open for as long as the lock is held, because closing it
                // drops the OS lock; unlock closes it at the last release.
                LOCK_FILES.put(id, channel);
            } catch (AdminException | IOException | InterruptedException e) {
                lock.unlock();
                if (channel != null) channel.close();
                throw e;
            }
        } catch (IOException | InterruptedException e) {
            throw failed(f, e);
        }
    }

    // a busy site or cluster raises the errors on which its callers wait and try again (the upgrade tasks)
    private static AdminException timeout(File f, String kind, String... keys) {
        if (kind.equals("site")) return new AdminException(AgsadminLogCode.SITE_IN_USE);
        // The cluster message names keys[0] as the caller passed it, with its original case.
        if (kind.equals("clusters")) return new AdminException(AgsadminLogCode.CLUSTER_BEING_CONFIGURED.params(keys[0]));
        // Other kinds report the lock file's name without its "_", that is the last key encoded
        // and lowercased; a metric lock on "CPU Load" reports "cpu+load".
        return new AdminException(AgsadminLogCode.CONFIG_STORE_LOCK_TIMEOUT.params(f.getName().substring(1)));
    }

    private void unlock(String kind, String... keys) {
        String id = file("locks/" + kind, keys).getAbsolutePath();
        ReentrantLock lock = LOCKS.get(id);
        // A thread that does not hold the lock returns quietly, so an unmatched release does
        // nothing.
        if (lock == null || !lock.isHeldByCurrentThread()) return;
        // At the last hold the channel is closed before the ReentrantLock is released. In the
        // other order, another thread of this JVM could reach tryLock on its own channel while
        // this JVM still held the OS lock, and tryLock throws OverlappingFileLockException in that
        // case.
        if (lock.getHoldCount() == 1) {
            try {
                LOCK_FILES.remove(id).close();
            } catch (IOException e) {
                // closing the channel releases the file lock in any case
            }
        }
        lock.unlock();
    }

    @Override
    public void acquireSiteLock(long waitTime) throws AdminException {
        lock(waitTime, "site");
    }

    @Override
    public void releaseSiteLock() {
        unlock("site");
    }

    @Override
    public void acquireServerMachineLock(String machineName, long waitTime) throws AdminException {
        // Machine, cluster and metric locks are separate files from the site lock, so holding one
        // does not block the others.
        lock(waitTime, "machines", machineName);
    }

    @Override
    public void releaseServerMachineLock(String machineName) {
        unlock("machines", machineName);
    }

    @Override
    public void acquireClusterLock(String clusterName, long waitTime) throws AdminException {
        lock(waitTime, "clusters", clusterName);
    }

    @Override
    public void releaseClusterLock(String clusterName) {
        unlock("clusters", clusterName);
    }

    @Override
    public void acquireMetricLock(String metricName, long waitTime) throws AdminException {
        lock(waitTime, "metrics", metricName);
    }

    @Override
    public void releaseMetricLock(String metricName) {
        unlock("metrics", metricName);
    }

    @Override public void acquireSecurityConfigLock(long waitTime) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public void releaseSecurityConfigLock() { throw new UnsupportedOperationException(); }

    /** Callers pass the folder first. */
    @Override
    public void acquireServiceLock(String folderName, String serviceName, String serviceType, long waitTime) throws AdminException {
        // The lock path puts folder, name and type at three separate levels, whereas the service's
        // data file joins name and type into one key; both are case-blind.
        lock(waitTime, "services", folderName, serviceName, serviceType);
    }

    @Override
    public void releaseServiceLock(String folderName, String serviceName, String serviceType) {
        unlock("services", folderName, serviceName, serviceType);
    }

    // ---------------------------------------------------------------- connection and version

    @Override
    public void checkConfigStoreVersion(ConfigStoreConnection configStoreConnection) throws AdminException {
        // Reads root/site/_version and does not use the connection argument, so connect must
        // already have set root. A store that was never versioned reads null and is reported as a
        // mismatch, together with the expected value.
        Long version = get("site", "version");
        if (version == null || version != _10_3_Final) {
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_VERSION_MISMATCH.params(version, _10_3_Final));
        }
    }

    @Override
    public void updateConfigStoreVersion() throws AdminException {
        // Writes the same constant that checkConfigStoreVersion compares against, so a check right
        // after this succeeds.
        put(_10_3_Final, "site", "version");
    }

    @Override
    public void connect(ConfigStoreConnection configStoreConnection) throws AdminException {
        // Does no I/O: the folder is neither checked nor created here. validate probes it, and put
        // creates subfolders on demand.
        this.connection = configStoreConnection;
        this.root = new File(configStoreConnection.getConnectionString());
    }

    @Override
    public void validate(ConfigStoreConnection configStoreConn) throws AdminException {
        File dir = new File(configStoreConn.getConnectionString());
        // Accepts an existing folder or one it can create, and then requires it to be writable. It
        // only probes and leaves root unset.
        if (!(dir.isDirectory() || dir.mkdirs()) || !dir.canWrite()) {
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_ACCESS_FAILED.params(dir));
        }
    }

    @Override public void cleanup() throws AdminException { throw new UnsupportedOperationException(); }
    @Override public void disconnect() throws AdminException { throw new UnsupportedOperationException(); }
    @Override public boolean isConnected() { throw new UnsupportedOperationException(); }

    @Override
    public ConfigStoreConnection getConfigStoreConnection() {
        return this.connection;
    }

    @Override public void copy(ConfigStore config) throws AdminException { throw new UnsupportedOperationException(); }

    // ---------------------------------------------------------------- machines

    @Override
    public void putServerMachine(ServerMachine machine) throws AdminException {
        // Only these four values are kept, as an array in this fixed order. toMachine reads them
        // back by the same positions, so the two must change together; other machine settings are
        // stored apart under machineconfigs.
        put(new Object[] {machine.getMachineName(), machine.getAdminURL(), machine.getConfiguredState(), machine.shouldSynchronize()},
                "machines", machine.getMachineName());
    }

    private static ServerMachine toMachine(Object[] fields) {
        ServerMachine machine = new ServerMachine((String) fields[0]);
        machine.setAdminURL((String) fields[1]);
        machine.setConfiguredState((State) fields[2]);
        // The Boolean cast works because putServerMachine boxed shouldSynchronize into the array.
        machine.setSynchronize((Boolean) fields[3]);
        return machine;
    }

    @Override
    public void putServerMachineConfig(ServerMachineConfig machineConfig) throws AdminException {
        // Kept in its own kind, so removeServerMachine leaves the config in place until
        // removeServerMachineConfig runs.
        put(machineConfig, "machineconfigs", machineConfig.getMachineName());
    }

    @Override
    public ServerMachine getServerMachine(String machineName) throws AdminException {
        Object[] fields = get("machines", machineName);
        // An unknown machine gives null rather than an error.
        return fields == null ? null : toMachine(fields);
    }

    @Override
    public ServerMachineConfig getServerMachineConfig(String machineName) throws AdminException {
        return get("machineconfigs", machineName);
    }

    @Override
    public ServerMachine[] getAllServerMachines() throws AdminException {
        // Machines come back in the order of their encoded, lowercased names.
        List<Object[]> fields = all("machines");
        ServerMachine[] machines = new ServerMachine[fields.size()];
        for (int i = 0; i < machines.length; i++) machines[i] = toMachine(fields.get(i));
        return machines;
    }

    @Override
    public boolean existsServerMachine(String machineName) throws AdminException {
        return exists("machines", machineName);
    }

    @Override
    public void removeServerMachine(String machineName) throws AdminException {
        remove("machines", machineName);
    }

    @Override public void removeAllServerMachines() throws AdminException { throw new UnsupportedOperationException(); }

    @Override
    public void removeServerMachineConfig(String machineName) throws AdminException {
        remove("machineconfigs", machineName);
    }

    // ---------------------------------------------------------------- clusters

    @Override
    public void putCluster(Cluster cluster) throws AdminException {
        put(cluster, "clusters", cluster.getClusterName());
    }

    @Override
    public Cluster getCluster(String clusterName) throws AdminException {
        return get("clusters", clusterName);
    }

    @Override
    public Cluster[] getAllClusters() throws AdminException {
        return this.<Cluster>all("clusters").toArray(new Cluster[0]);
    }

    @Override
    public Cluster getClusterForMachine(String machineName) throws AdminException {
        // Reads every cluster file on each call and returns the first one, in name order, that
        // reports the machine; returns null when no cluster has it.
        for (Cluster cluster : this.<Cluster>all("clusters")) {
            if (cluster.hasMachine(machineName)) return cluster;
        }
        return null;
    }

    @Override
    public boolean existsCluster(String clusterName) throws AdminException {
        return exists("clusters", clusterName);
    }

    @Override
    public void removeCluster(String clusterName) throws AdminException {
        remove("clusters", clusterName);
    }

    @Override public void removeAllClusters() throws AdminException { throw new UnsupportedOperationException(); }

    // ---------------------------------------------------------------- metrics

    @Override
    public void putMetric(Metric metric) throws AdminException {
        // Stored as JSON text rather than as the Metric object; getMetric and getAllMetrics both
        // rebuild it with Metric.fromJSONString.
        put(metric.toJSON().toString(), "metrics", metric.getMetricName());
    }

    @Override
    public Metric getMetric(String metricName) throws AdminException {
        String json = get("metrics", metricName);
        return json == null ? null : Metric.fromJSONString(json);
    }

    @Override
    public Metric[] getAllMetrics() throws AdminException {
        List<String> json = all("metrics");
        Metric[] metrics = new Metric[json.size()];
        for (int i = 0; i < metrics.length; i++) metrics[i] = Metric.fromJSONString(json.get(i));
        return metrics;
    }

    @Override
    public boolean existsMetric(String metricName) throws AdminException {
        return exists("metrics", metricName);
    }

    @Override
    public void removeMetric(String metricName) throws AdminException {
        remove("metrics", metricName);
    }

    @Override public void removeAllMetrics() throws AdminException { throw new UnsupportedOperationException(); }

    // ---------------------------------------------------------------- services and folders

    @Override
    public void putService(String folderName, Service service) throws AdminException {
        // Name and type are joined with a dot into one key under the folder key, so every lookup
        // needs the same three parts. Example: folder "Utilities", service "Geometry", type
        // "GeometryServer" is stored at services/_utilities/_geometry.geometryserver.
        put(service, "services", folderName, service.getName() + "." + service.getType());
    }

    @Override
    public Service getService(String folderName, String serviceName, String serviceType) throws AdminException {
        return get("services", folderName, serviceName + "." + serviceType);
    }

    @Override
    public Service[] getAllServices(String folderName) throws AdminException {
        // Lists the folder's services in name order; an empty or unknown folder gives an empty
        // array.
        return this.<Service>all("services", folderName).toArray(new Service[0]);
    }

    @Override
    public Service[] getServicesForCluster(String clusterName, String folderName) throws AdminException {
        List<Service> services = new ArrayList<Service>();
        for (Service service : getAllServices(folderName)) {
            // Unlike the case-blind keys, the cluster name is compared with equals, so its case
            // must match the stored service's value. Services without a cluster never match, and
            // clusterName must not be null.
            if (clusterName.equals(service.getClusterName())) services.add(service);
        }
        return services.toArray(new Service[0]);
    }

    @Override
    public boolean existsService(String folderName, String serviceName, String serviceType) throws AdminException {
        return exists("services", folderName, serviceName + "." + serviceType);
    }

    @Override
    public void removeService(String folderName, String serviceName, String serviceType) throws AdminException {
        remove("services", folderName, serviceName + "." + serviceType);
    }

    @Override public void removeAllServices(String folderName) throws AdminException { throw new UnsupportedOperationException(); }
    /** Keeps the item info's JSON; callers pass the folder first. */
    @Override
    public void putServiceItemInfo(String folderName, String serviceName, String serviceType, ServiceItemInfo serviceItemInfo, boolean allowNew) throws AdminException {
        // Stored one level below the service key, in a folder that holds this "json" file and an
        // "uploads" folder; a service's item info is therefore a folder, not a single file.
        put(serviceItemInfo.toJSON().toString(), "iteminfo", folderName, serviceName + "." + serviceType, "json");
    }

    /** Keeps the bytes of an uploaded file of the item info (a thumbnail) under its path. */
    @Override
    public void uploadServiceItemInfoData(String folderName, String serviceName, String serviceType, String itemInfoType, String itemInfoPath, InputStream inputstream, boolean allowNew) throws AdminException {
        try {
            // The whole stream is read into memory and stored as a byte array. itemInfoPath is a
            // single key, so its separators are encoded: "thumbnail/ago.png" becomes the one name
            // "_thumbnail%2Fago.png". The stream is left open for the caller to close.
            put(inputstream.readAllBytes(), "iteminfo", folderName, serviceName + "." + serviceType, "uploads", itemInfoPath);
        } catch (IOException e) {
            // A read failure is reported against the service's item info folder, because no target
            // file was written.
            throw failed(file("iteminfo", folderName, serviceName + "." + serviceType), e);
        }
    }

    @Override public String[] getAllUploadedServiceItemInfoDataPaths(String folderName, String serviceName, String serviceType) throws AdminException { throw new UnsupportedOperationException(); }

    @Override
    public void deleteServiceItemInfo(String folderName, String serviceName, String serviceType) throws AdminException {
        // Removing the service's item info folder takes the JSON and every upload with it.
        remove("iteminfo", folderName, serviceName + "." + serviceType);
    }

    /** @return the item info, null if none was put */
    @Override
    public ServiceItemInfo getServiceItemInfo(String folderName, String serviceName, String serviceType) throws AdminException {
        String json = get("iteminfo", folderName, serviceName + "." + serviceType, "json");
        return json == null ? null : new ServiceItemInfo(json);
    }

    @Override public Metadata getServiceMetadata(String folderName, String serviceName, String serviceType) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public ServiceItemInfo.UploadContent getServiceItemInfoUploadedContent(String folderName, String serviceName, String serviceType, String itemInfoPath) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public void putServiceArchive(String folderName, String serviceName, String serviceType, InputStream archive) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public InputStream getServiceArchive(String folderName, String serviceName, String serviceType) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public void removeServiceArchive(String folderName, String serviceName, String serviceType) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public boolean existsServiceArchive(String folderName, String serviceName, String serviceType) throws AdminException { throw new UnsupportedOperationException(); }

    @Override
    public void putFolder(Folder folder) throws AdminException {
        put(folder, "folders", folder.getName());
    }

    @Override
    public Folder getFolder(String folderName) throws AdminException {
        return get("folders", folderName);
    }

    @Override
    public Folder[] getAllFolders() throws AdminException {
        return this.<Folder>all("folders").toArray(new Folder[0]);
    }

    @Override
    public boolean existsFolder(String folderName) throws AdminException {
        return exists("folders", folderName);
    }

    @Override public void removeFolder(String folderName) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public void removeAllFolders() throws AdminException { throw new UnsupportedOperationException(); }

    // ---------------------------------------------------------------- startup reports (callers pass the folder first)

    @Override
    public void activateServiceStartupReports(String folderName, String serviceName, String serviceType, String machineName, int maxReports) throws AdminException {
        // Clears any earlier reports, then creates the empty report folder whose presence means
        // active. The limit goes into a parallel startupmax tree with the same four keys.
        remove("startup", folderName, serviceName, serviceType, machineName);
        file("startup", folderName, serviceName, serviceType, machineName).mkdirs();
        put(Integer.valueOf(maxReports), "startupmax", folderName, serviceName, serviceType, machineName);
    }

    @Override
    public void deactivateServiceStartupReports(String folderName, String serviceName, String serviceType, String machineName) throws AdminException {
        // Removing both trees returns to inactive, so isServiceStartupReportsActive gives false
        // and getNumberOfReports gives -1.
        remove("startup", folderName, serviceName, serviceType, machineName);
        remove("startupmax", folderName, serviceName, serviceType, machineName);
    }

    @Override
    public boolean isServiceStartupReportsActive(String folderName, String serviceName, String serviceType, String machineName) throws AdminException {
        return exists("startup", folderName, serviceName, serviceType, machineName);
    }

    @Override
    public int getNumberOfReports(String folderName, String serviceName, String serviceType, String machineName) throws AdminException {
        // -1 separates "not active" from an active folder that holds zero reports.
        if (!exists("startup", folderName, serviceName, serviceType, machineName)) return -1;
        return entries("startup", folderName, serviceName, serviceType, machineName).length;
    }

    @Override
    public void putServiceStartupReport(String folderName, String serviceName, String serviceType, String machineName, ServiceStartupReport report) throws AdminException {
        // Each report is a three-field array. Its file name is the current time as 13 zero-padded
        // digits plus a random UUID, so name order is time order, and two reports in the same
        // millisecond still get distinct files.
        put(new Object[] {report.getState(), report.getMessage(), report.getCode()},
                "startup", folderName, serviceName, serviceType, machineName, String.format("%013d-%s", System.currentTimeMillis(), UUID.randomUUID()));
        // The limit is read after the write, so the new report counts toward it.
        Integer maxReports = get("startupmax", folderName, serviceName, serviceType, machineName);
        File[] reports = entries("startup", folderName, serviceName, serviceType, machineName);
        // entries sorts oldest first, so the first (count minus limit) files are deleted: with a
        // limit of 3 and 5 files, indexes 0 and 1 go. With no recorded limit nothing is trimmed; a
        // limit of 0 removes every report, the new one included.
        for (int i = 0; maxReports != null && i < reports.length - maxReports; i++) delete(reports[i]);
    }

    @Override
    public ServiceStartupReport[] getAllServiceStartupReports(String folderName, String serviceName, String serviceType, String machineName) throws AdminException {
        List<ServiceStartupReport> reports = new ArrayList<ServiceStartupReport>();
        // Reports come back oldest first, and the fields are read in the order
        // putServiceStartupReport wrote them. The service and machine are not in the file, so they
        // come from the arguments.
        for (Object[] fields : this.<Object[]>all("startup", folderName, serviceName, serviceType, machineName)) {
            ServiceStartupReport report = new ServiceStartupReport(new FQServiceName(folderName, serviceName, serviceType), machineName);
            report.putState((ServiceStartupState) fields[0]);
            report.putMessage((String) fields[1]);
            report.putCode((Integer) fields[2]);
            reports.add(report);
        }
        return reports.toArray(new ServiceStartupReport[0]);
    }

    // ---------------------------------------------------------------- server directories and packages

    @Override
    public void putServerDir(ServerDirectory serverDir) throws AdminException {
        // Keyed by directory name, case-blind like every other key.
        put(serverDir, "serverdirs", serverDir.getName());
    }

    @Override public ServerDirectory getServerDirByName(String dirName) throws AdminException { throw new UnsupportedOperationException(); }

    @Override
    public ServerDirectory[] getAllServerDirs() throws AdminException {
        return this.<ServerDirectory>all("serverdirs").toArray(new ServerDirectory[0]);
    }

    @Override
    public ServerDirectory[] getAllServerDirs(ServerDirectoryType dirType) throws AdminException {
        List<ServerDirectory> dirs = new ArrayList<ServerDirectory>();
        // Reads every stored directory and keeps those whose type is the same object as dirType.
        for (ServerDirectory dir : getAllServerDirs()) {
            if (dir.getType() == dirType) dirs.add(dir);
        }
        return dirs.toArray(new ServerDirectory[0]);
    }

    @Override public boolean existsServerDir(String dirName) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public boolean existsServerDirType(ServerDirectoryType dirType) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public void removeServerDir(String dirName) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public void removeAllServerDirs() throws AdminException { throw new UnsupportedOperationException(); }

    @Override
    public void putPkg(Item pkg) throws AdminException {
        // Keyed by item ID, so existsPkg finds a package only when given that ID.
        put(pkg, "pkgs", pkg.getItemID());
    }

    @Override public Item getPkg(String pkgName) throws AdminException { throw new UnsupportedOperationException(); }

    @Override
    public Item[] getAllPkgs() throws AdminException {
        return this.<Item>all("pkgs").toArray(new Item[0]);
    }

    @Override
    public boolean existsPkg(String pkgName) throws AdminException {
        return exists("pkgs", pkgName);
    }

    @Override public void removePkg(String pkgName) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public void removeAllPkgs() throws AdminException { throw new UnsupportedOperationException(); }

    // ---------------------------------------------------------------- data space

    @Override public Dataspace getDataspace() throws AdminException { throw new UnsupportedOperationException(); }
    @Override public void putDataspace(Dataspace dataspace) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public void putDataspaceConfig(DataspaceConfig dataspaceConfig) throws AdminException { throw new UnsupportedOperationException(); }

    /** Stores the item with its tree, as the XML of {@link DataItem#toXml}. */
    @Override
    public void putDataItem(DataItem dataItem) throws AdminException {
        try {
            // toXml writes into an existing element, so a fresh document with a DATA_ITEMS root is
            // built first. The resulting text is stored under the item's path.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.appendChild(doc.createElement(DataItem.DATA_ITEMS));
            dataItem.toXml(doc.getDocumentElement());
            put(XMLUtil.xmlDocumentToString(doc), "dataitems", dataItem.getPath());
        } catch (ParserConfigurationException | TransformerException e) {
            throw new AdminException(e);
        }
    }

    @Override public DataItem getDataItem(String dataPath) throws AdminException { throw new UnsupportedOperationException(); }

    @Override
    public DataItem[] getRootDataItems() throws AdminException {
        List<DataItem> roots = new ArrayList<DataItem>();
        for (String xml : this.<String>all("dataitems")) {
            // Each stored string is parsed back and its first DATA_ITEM child rebuilt. Every item
            // is read, and only those reporting isRootItem are returned.
            Element items = XMLUtil.openXMLDocument(StreamUtil.convertToStream(xml)).getDocumentElement();
            DataItem item = DataItem.fromXml(XMLUtil.getChildElement(items, DataItem.DATA_ITEM, true));
            if (item.isRootItem()) roots.add(item);
        }
        return roots.toArray(new DataItem[0]);
    }

    @Override public void removeDataItem(String dataPath) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public DataItem[] getAllDataItems(String startingPath) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public DataspaceConfig getDataspaceConfig() throws AdminException { throw new UnsupportedOperationException(); }

    // ---------------------------------------------------------------- security and site keys

    @Override public long securityConfigLastModified() throws AdminException { throw new UnsupportedOperationException(); }
    @Override public void setSecurityConfigLastModified(long lastModified) throws AdminException { throw new UnsupportedOperationException(); }

    @Override
    public void putSecurityConfig(SecurityConfig securityConfig) throws AdminException {
        // Site-wide settings share the site kind, each under its own key: security, tokenmanager,
        // key, password, logconfig, systemproperties and version.
        put(securityConfig, "site", "security");
    }

    @Override
    public void putTokenManagerConfig(TokenManagerConfig tokenConfig) throws AdminException {
        put(tokenConfig, "site", "tokenmanager");
    }

    @Override
    public SecurityConfig getSecurityConfig() throws AdminException {
        return get("site", "security");
    }

    @Override
    public TokenManagerConfig getTokenManagerConfig() throws AdminException {
        return get("site", "tokenmanager");
    }

    @Override public void putSuperUser(User superUser) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public void removeSuperUser() throws AdminException { throw new UnsupportedOperationException(); }
    @Override public User getSuperUser() throws AdminException { throw new UnsupportedOperationException(); }
    @Override public boolean validateSuperUser(String username, String password) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public boolean validateSiteCredentials(String userId, String sitePassword) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public void putRolePrivilege(String roleName, Privilege privilege) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public Privilege getRolePrivilege(String roleName) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public String[] getAllRolesWithPrivilege(Privilege privilege) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public void removeRolePrivilege(String roleName) throws AdminException { throw new UnsupportedOperationException(); }

    @Override
    public void putSiteKey(String siteKey) throws AdminException {
        // Stored as a serialized String, with nothing done to the value here.
        put(siteKey, "site", "key");
    }

    @Override
    public void putSitePassword(String sitePassword) throws AdminException {
        put(sitePassword, "site", "password");
    }

    @Override
    public String getSiteKey() throws AdminException {
        return get("site", "key");
    }

    @Override
    public String getSitePassword() throws AdminException {
        return get("site", "password");
    }

    @Override public void removeSitePassword() throws AdminException { throw new UnsupportedOperationException(); }

    @Override
    public boolean siteKeyExists() throws AdminException {
        // Tests for the file, so the key itself is not read.
        return exists("site", "key");
    }

    @Override
    public void removeSiteKey() throws AdminException {
        remove("site", "key");
    }

    @Override public void putKeys(String publicKey, String privateKey) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public String getPublicKey() throws AdminException { throw new UnsupportedOperationException(); }
    @Override public String getPrivateKey() throws AdminException { throw new UnsupportedOperationException(); }

    // ---------------------------------------------------------------- web adaptors, logs, extensions, system

    @Override public void putWebAdaptorConfig(WebAdaptorConfig webAdaptorConfig) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public WebAdaptorConfig getWebAdaptorConfig() throws AdminException { throw new UnsupportedOperationException(); }
    @Override public void removeWebAdaptorConfig() throws AdminException { throw new UnsupportedOperationException(); }
    @Override public void putWebAdaptor(WebAdaptor webAdaptor) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public WebAdaptor getWebAdaptor(String id) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public WebAdaptor[] getAllWebAdaptors() throws AdminException { throw new UnsupportedOperationException(); }
    @Override public void removeWebAdaptor(String webAdaptorId) throws AdminException { throw new UnsupportedOperationException(); }

    @Override
    public LogConfig getLogConfig() throws AdminException {
        // null when no log config was put.
        return get("site", "logconfig");
    }

    @Override
    public void putLogConfig(LogConfig logConfig) throws AdminException {
        put(logConfig, "site", "logconfig");
    }

    /** Keeps an extension file under its name, encoded as one file name, in the store's extensions folder. */
    @Override
    public void putExtensionFile(String extensionName, InputStream extFileStream) throws AdminException {
        // Unlike entities, extensions are written as raw bytes, with no "_" prefix and no
        // lowercasing, so the name keeps its case and decodes back exactly. Files.copy writes
        // straight to the target and replaces any existing file, and the stream is left open for
        // the caller.
        File f = new File(new File(this.root, "extensions"), URLEncoder.encode(extensionName, StandardCharsets.UTF_8));
        try {
            f.getParentFile().mkdirs();
            Files.copy(extFileStream, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw failed(f, e);
        }
    }

    @Override
    public InputStream getExtensionFile(String extensionName) throws AdminException {
        File f = new File(new File(this.root, "extensions"), URLEncoder.encode(extensionName, StandardCharsets.UTF_8));
        try {
            // A missing extension raises an error here rather than returning null. The caller owns
            // the returned stream and must close it.
            return new FileInputStream(f);
        } catch (FileNotFoundException e) {
            throw failed(f, e);
        }
    }

    @Override public void removeExtensionFile(String extensionName) throws AdminException { throw new UnsupportedOperationException(); }

    /** @return the extension names of the files in the store's extensions folder */
    @Override
    public String[] getAllExtensionFilenames() throws AdminException {
        // Every name in the folder is decoded, so the result is exact only while the folder holds
        // just files written by putExtensionFile. A missing folder gives an empty array.
        String[] names = new File(this.root, "extensions").list();
        if (names == null) return new String[0];
        for (int i = 0; i < names.length; i++) names[i] = URLDecoder.decode(names[i], StandardCharsets.UTF_8);
        return names;
    }

    @Override public void putServerTypesExtFile(String extensionFilepath) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public String getServerTypesExtFile() throws AdminException { throw new UnsupportedOperationException(); }

    @Override
    public void putSystemProperties(SystemProperties systemProperties) throws AdminException {
        // Stored as the text form from toString; getSystemProperties passes that text back to the
        // SystemProperties constructor.
        put(systemProperties.toString(), "site", "systemproperties");
    }

    /** @return the system properties, null if none were put */
    @Override
    public SystemProperties getSystemProperties() throws AdminException {
        String json = get("site", "systemproperties");
        return json == null ? null : new SystemProperties(json);
    }

    // ---------------------------------------------------------------- async jobs

    @Override
    public void putAsyncJob(String jobId) throws AdminException {
        // The job's own folder gets an "id" file holding the id with its original case;
        // getAllAsyncJobs lists jobs by reading these files.
        put(jobId, "jobs", jobId, "id");
    }

    @Override
    public void putAsyncJobAttr(String jobId, String attrName, Object attrValue) throws AdminException {
        // The name is stored together with the value because the file name is lowercased;
        // getAsyncJobAttrs rebuilds its map keys from the entry. Names that differ only in case
        // share one file, so the later put replaces the earlier.
        put(new SimpleEntry<String, Object>(attrName, attrValue), "jobs", jobId, "attrs", attrName);
    }

    @Override
    public Object getAsyncJobAttr(String jobId, String attrName) throws AdminException {
        SimpleEntry<String, Object> attr = get("jobs", jobId, "attrs", attrName);
        // Returns null both when the attribute was never put and when it was put with a null
        // value.
        return attr == null ? null : attr.getValue();
    }

    @Override
    public Map<String, Object> getAsyncJobAttrs(String jobId) throws AdminException {
        Map<String, Object> attrs = new HashMap<String, Object>();
        // The attributes are collected into a HashMap, so the result has no particular order.
        for (SimpleEntry<String, Object> attr : this.<SimpleEntry<String, Object>>all("jobs", jobId, "attrs")) {
            attrs.put(attr.getKey(), attr.getValue());
        }
        return attrs;
    }

    @Override
    public void putAsyncJobStatus(String jobId, AsyncJobStatus status) throws AdminException {
        // The status replaces any earlier one, since each job has a single status file.
        put(status, "jobs", jobId, "status");
    }

    /**
     * Reads the whole list, adds the text and writes the list back. synchronized covers only
     * threads calling through this same instance; other instances and processes are not ordered by
     * it. Messages and errors are separate lists in the job's folder.
     */
    private synchronized void append(String text, String jobId, String list) throws AdminException {
        ArrayList<String> texts = get("jobs", jobId, list);
        if (texts == null) texts = new ArrayList<String>();
        texts.add(text);
        put(texts, "jobs", jobId, list);
    }

    private String[] list(String jobId, String list) throws AdminException {
        // A job with no list yet gives an empty array.
        ArrayList<String> texts = get("jobs", jobId, list);
        return texts == null ? new String[0] : texts.toArray(new String[0]);
    }

    @Override
    public void putAsyncJobMessage(String jobId, String message) throws AdminException {
        append(message, jobId, "messages");
    }

    @Override
    public void putAsyncJobError(String jobId, String message) throws AdminException {
        append(message, jobId, "errors");
    }

    @Override
    public String[] getAsyncJobErrors(String jobId) throws AdminException {
        return list(jobId, "errors");
    }

    @Override
    public AsyncJobStatus getAsyncJobStatus(String jobId) throws AdminException {
        return get("jobs", jobId, "status");
    }

    @Override
    public String[] getAsyncJobMessages(String jobId) throws AdminException {
        return list(jobId, "messages");
    }

    @Override
    public String[] getAllAsyncJobs() throws AdminException {
        List<String> ids = new ArrayList<String>();
        // Each job is a folder, and entries lists folders as well as files. A job folder without
        // an "id" file, for example one that only has attributes, is left out.
        for (File job : entries("jobs")) {
            // name("id") yields the same file name that putAsyncJob wrote under the job's folder.
            String id = read(new File(job, name("id")));
            if (id != null) ids.add(id);
        }
        return ids.toArray(new String[0]);
    }

    @Override
    public void putAsyncJobName(String jobId, String jobName) throws AdminException {
        put(jobName, "jobs", jobId, "name");
    }

    @Override
    public String getAsyncJobName(String jobId) throws AdminException {
        return get("jobs", jobId, "name");
    }

    @Override
    public void putAsyncJobResult(String jobId, Object result) throws AdminException {
        // The result must be Serializable for put to write it.
        put(result, "jobs", jobId, "result");
    }

    @Override
    public Object getAsyncJobResult(String jobId) throws AdminException {
        return get("jobs", jobId, "result");
    }

    @Override public void removeAsyncJob(String jobId) { throw new UnsupportedOperationException(); }
    @Override public void removeAllAsyncJobs() { throw new UnsupportedOperationException(); }
    @Override public void putHandlersConfigParams(Map<String, String> handlerParams) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public Map<String, String> getHandlersConfigParams() throws AdminException { throw new UnsupportedOperationException(); }

    // ---------------------------------------------------------------- SSL

    @Override public void generateSSLCertificate(String alias, String keyAlgorithm, int keySize, String commonName, String orgUnit, String org, String locality, int validity, ServerMachine serverMachine, String state, String country, String password, String sigAlgorithm, String subAlternativeNames) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public String importSSLCertificate(String alias, ServerMachine serverMachine, InputStream data, String certSiteName, String password, String certType, String certAlias, String storeType) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public String importKeyStore(String format, String storeType, String password, ServerMachine serverMachine, InputStream data, String alias, String toStoreType, String toStorePassword, String certAlias, String machineName) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public List<Object> exportSSLCertificate(String machineName, String alias) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public String deleteSSLCertificate(String machineName, String alias, String certType, String certSiteName, String password, String storeType) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public List<String> listSSLCertificates(ServerMachine serverMachine, String certType, String storeType, String password) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public List<String> listSSLCertificate(String alias, ServerMachine serverMachine, String certType, String storeType, String password) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public String generateCSR(String alias, ServerMachine serverMachine, String sigAlgorithm, String password, String certAlias, String storeType) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public String changeKeyStorePassword(ServerMachine serverMachine, String storeType, String newPassword, String password, String alias) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public void copyKeyStoreAndCerts(String storeTypeSite, String storeTypeMachine) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public void copyKeyStoreAndCerts(InputStream keyStoreData, ServerMachine serverMachine, String storeTypeMachine, boolean assumeExists) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public boolean validateKeyStore(ServerMachine serverMachine, String storeType, String alias, String password, boolean rootAccess) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public void updateWebServerSSLConfig(int sslPort, String sslKeyStoreName, ServerMachine serverMachine, String sslpassword, String sslcredentialspwd) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public void updateWebServerKeystorePath(String webServerKeyStorePath, ServerMachine serverMachine) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public byte[] exportKeyStore(String machineName) throws AdminException { throw new UnsupportedOperationException(); }

    // ---------------------------------------------------------------- version, RSA keys, platform services, deployment

    @Override public String getVersion() throws AdminException { throw new UnsupportedOperationException(); }
    @Override public void putVersion(String version) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public RSACrypto generateRSAkeys() throws AdminException { throw new UnsupportedOperationException(); }
    @Override public RSACrypto storeRSAkeys(RSACrypto rsacrypto) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public void removeRSAKeys() throws AdminException { throw new UnsupportedOperationException(); }
    @Override public RSACrypto getRSACryptoInstance() throws AdminException { throw new UnsupportedOperationException(); }

    @Override
    public void putPlatformService(PlatformService platformService) throws AdminException {
        // Stored as JSON text keyed by the service id. The state is kept in a separate
        // platformstates tree, so changing the state does not rewrite the definition.
        put(platformService.toJSON().toString(), "platformservices", platformService.getId());
    }

    @Override
    public PlatformService getPlatformService(String service) throws AdminException {
        String json = get("platformservices", service);
        // Parses the stored text back into a JSONObject for PlatformService.fromJSON; an unknown
        // service gives null.
        return json == null ? null : PlatformService.fromJSON(new JSONObject(json));
    }

    /** @return the configured state of the service, STOPPED if none was put */
    @Override
    public State getPlatformServiceStatus(String service) throws AdminException {
        State state = get("platformstates", service);
        return state == null ? State.STOPPED : state;
    }

    @Override
    public void putPlatformServiceStatus(PlatformService platformService, State state) throws AdminException {
        // Keyed by the service's id, the same key getPlatformServiceStatus looks up.
        put(state, "platformstates", platformService.getId());
    }

    @Override
    public List<PlatformService> getAllPlatformServices() throws AdminException {
        List<PlatformService> services = new ArrayList<PlatformService>();
        // Services come back in the order of their encoded, lowercased ids, each parsed from its
        // JSON text.
        for (String json : this.<String>all("platformservices")) {
            services.add(PlatformService.fromJSON(new JSONObject(json)));
        }
        return services;
    }

    @Override public void removePlatformService(PlatformService platformService) throws AdminException { throw new UnsupportedOperationException(); }
    @Override public DeploymentConfig getDeploymentConfig() throws AdminException { throw new UnsupportedOperationException(); }
    @Override public void putDeploymentConfig(DeploymentConfig deploymentConfig) throws AdminException { throw new UnsupportedOperationException(); }
}
