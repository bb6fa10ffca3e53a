package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AdminException;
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
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.iteminfo.Metadata;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupReport;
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

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Every acquireXxxLock method takes waitTime with the meaning given on acquireServerMachineLock. A
 * positive value waits up to that many milliseconds, 0 returns at once, and -1 waits until the
 * lock is acquired. The releaseXxxLock methods declare no AdminException, so they can be called
 * from a finally block without a nested try. Pair each successful acquire with its release there,
 * so that an exception thrown between them does not skip the release.
 */
public interface ConfigStore {
    /**
     * Store format versions are numbered in release order, so a larger value is a later format. A
     * new version added after _10_3_Final needs a value above 7 to keep comparisons in that order.
     */
    public static final long _10_1_Beta_1 = 1;
    public static final long _10_1_Prerelease = 2;
    public static final long _10_1_Final = 3;
    public static final long _10_1_SP1 = 4;
    public static final long _10_2_Final = 5;
    public static final long _10_2_SP1 = 6;
    /**
     * This is the new store version in ArcGIS Server 10.3
     */
    public static final long _10_3_Final = 7;
    /**
     * These values are the literal key names, so changing one changes every key that is built from
     * this constant.
     */
    public static final String CONFIG_STORE_CONN = "configStoreConnection";
    public static final String AGS_DISABLE_CSTORE_CACHING = "AGS_DISABLE_CSTORE_CACHING";

    /**
     * This takes the connection as an argument instead of using the one set up by connect.
     */
    public void checkConfigStoreVersion(ConfigStoreConnection configStoreConnection) throws AdminException;

    /**
     * Writes the latest product version to the configuration store.
     */
    public void updateConfigStoreVersion() throws AdminException;

    /**
     * Establishes a connection using the <code>configStoreConnection</code>.
     */
    public void connect(ConfigStoreConnection configStoreConnection) throws AdminException;

    /**
     * Like checkConfigStoreVersion, this takes a connection argument rather than relying on the
     * current one.
     */
    public void validate(ConfigStoreConnection configStoreConn) throws AdminException;

    /**
     * Cleans up the configuration store by deleting the AGS-specific paths in the store without
     * removing the configuration store itself.
     */
    public void cleanup() throws AdminException;

    /**
     * Closes connection to, and releases resources held by, the configuration store.
     */
    public void disconnect() throws AdminException;

    public boolean isConnected();

    public ConfigStoreConnection getConfigStoreConnection();

    public void copy(ConfigStore config) throws AdminException;

    /**
     * Acquires a general lock for the entire configuration store.
     */
    public void acquireSiteLock(long waitTime) throws AdminException;

    /**
     * Releases the general lock acquired over the entire configuration store.
     */
    public void releaseSiteLock();

    /**
     * Acquires a lock for the specified machine, preventing changes to it by others. The
     * <code>waitTime</code> argument provides a mechanism for trying to acquire the lock
     * periodically, if the lock is currently held by another thread. The argument can take one of
     * the following values:
     * <ol>
     * <li>Any positive value will wait up to that number of milliseconds to acquire the lock.</li>
     * <li>A value of 0 will return immediately if the lock cannot be acquired.</li>
     * <li>A value of -1 will return only when the lock has been acquired.</li>
     * </ol>
     */
    public void acquireServerMachineLock(String machineName, long waitTime) throws AdminException;

    /**
     * Releases the lock acquired on the machine, opening it up for changes by others.
     */
    public void releaseServerMachineLock(String machineName);

    /**
     * Acquires a lock for the specified cluster, preventing changes to it by others.
     *
     * @see {@link ConfigStore#acquireServerMachineLock(String, long)}
     */
    public void acquireClusterLock(String clusterName, long waitTime) throws AdminException;

    /**
     * Releases the lock acquired on the cluster, opening it up for changes by others.
     */
    public void releaseClusterLock(String clusterName);

    /**
     * Acquires a lock for the specified metric, preventing changes to it by others.
     *
     * @see {@link ConfigStore#acquireServerMachineLock(String, long)}
     */
    public void acquireMetricLock(String metricName, long waitTime) throws AdminException;

    /**
     * Releases the lock acquired on the metric, opening it up for changes by others.
     */
    public void releaseMetricLock(String metricName);

    /**
     * Acquires a lock for the security configuration store, preventing changes to it by others.
     *
     * @see ConfigStore#acquireServerMachineLock(String, long)
     */
    public void acquireSecurityConfigLock(long waitTime) throws AdminException;

    /**
     * Releases the lock acquired on the security configuration store, opening it up for changes by
     * others.
     */
    public void releaseSecurityConfigLock();

    /**
     * Acquires a lock for the specified service, preventing changes to it by others.
     *
     * @see ConfigStore#acquireServerMachineLock(String, long)
     */
    public void acquireServiceLock(String folderName, String serviceName, String serviceType, long waitTime) throws AdminException;

    /**
     * Releases the lock acquired on the specified service, opening it up for changes by others.
     */
    public void releaseServiceLock(String folderName, String serviceName, String serviceType);

    /**
     * A machine and its machine config are written, read and removed through separate calls.
     * Removing one is a different call from removing the other.
     */
    public void putServerMachine(ServerMachine machine) throws AdminException;

    public void putServerMachineConfig(ServerMachineConfig machineConfig) throws AdminException;

    public ServerMachine getServerMachine(String machineName) throws AdminException;

    public ServerMachineConfig getServerMachineConfig(String machineName) throws AdminException;

    public ServerMachine[] getAllServerMachines() throws AdminException;

    /**
     * The exists methods let a caller test for an entry without going through get.
     */
    public boolean existsServerMachine(String machineName) throws AdminException;

    public void removeServerMachine(String machineName) throws AdminException;

    public void removeAllServerMachines() throws AdminException;

    public void removeServerMachineConfig(String machineName) throws AdminException;

    public void putCluster(Cluster cluster) throws AdminException;

    public Cluster getCluster(String clusterName) throws AdminException;

    public Cluster[] getAllClusters() throws AdminException;

    /**
     * This looks up a cluster by the name of a member machine rather than by cluster name.
     */
    public Cluster getClusterForMachine(String machineName) throws AdminException;

    public boolean existsCluster(String clusterName) throws AdminException;

    public void removeCluster(String clusterName) throws AdminException;

    public void removeAllClusters() throws AdminException;

    public void putMetric(Metric metric) throws AdminException;

    public Metric getMetric(String metricName) throws AdminException;

    public Metric[] getAllMetrics() throws AdminException;

    public boolean existsMetric(String metricName) throws AdminException;

    public void removeMetric(String metricName) throws AdminException;

    public void removeAllMetrics() throws AdminException;

    /**
     * Put a service into the configuration store.
     *
     */
    public void putService(String folderName, Service service) throws AdminException;

    /**
     * Put a <code>serviceItemInfo</code> into the configuration store.
     */
    public void putServiceItemInfo(String folderName, String serviceName, String serviceType,
                                   ServiceItemInfo serviceItemInfo, boolean allowNew) throws AdminException;

    public void uploadServiceItemInfoData(String folderName, String serviceName, String serviceType,
                                          String itemInfoType, String itemInfoPath, InputStream inputstream,
                                          boolean allowNew
    ) throws AdminException;

    public String[] getAllUploadedServiceItemInfoDataPaths(String folderName, String serviceName,
                                                           String serviceType) throws AdminException;

    public void deleteServiceItemInfo(String folderName, String serviceName, String serviceType) throws AdminException;

    public ServiceItemInfo getServiceItemInfo(String folderName, String serviceName, String serviceType) throws AdminException;

    public Metadata getServiceMetadata(String folderName, String serviceName, String serviceType) throws AdminException;

    public ServiceItemInfo.UploadContent getServiceItemInfoUploadedContent(String folderName, String serviceName,
                                                                           String serviceType, String itemInfoPath
    ) throws AdminException;

    /**
     * Services are addressed by the folder, name and type together, the same triple that the
     * service lock takes. A name alone does not identify a service.
     */
    public Service getService(String folderName, String serviceName, String serviceType) throws AdminException;

    public Service[] getAllServices(String folderName) throws AdminException;

    /**
     * The result is limited to one folder as well as one cluster.
     */
    public Service[] getServicesForCluster(String clusterName, String folderName) throws AdminException;

    public boolean existsService(String folderName, String serviceName, String serviceType) throws AdminException;

    public void removeService(String folderName, String serviceName, String serviceType) throws AdminException;

    /**
     * This removes the services of the given folder only, not those of other folders.
     */
    public void removeAllServices(String folderName) throws AdminException;

    /**
     * Uploads MSD, MXD, SDE, or cache archive (sde file for the sde service types). Implementations
     * of this method shall named uploads as either .msd or .mxd file formats, based on the upload
     * content, and dynamically to return the appropiate name for the file. These may get updated
     * later when the ServiceItemInfo is added to the configuration store.
     *
     * Implementations of this interface should ensure that all uploaded content for use by the
     * services are to be saved throughout the lifetime of the service in the configuration store.
     *
     * @param folderName The name of the folder where the service resides.
     * @param serviceName The name of the service to upload archive to.
     * @param serviceType The service type (MapServer, GlobeServer, etc.)
     * @param archive The input stream of the archive to upload.
     */
    public void putServiceArchive(String folderName, String serviceName, String serviceType,
                                  InputStream archive) throws AdminException;

    public InputStream getServiceArchive(String folderName, String serviceName, String serviceType) throws AdminException;

    public void removeServiceArchive(String folderName, String serviceName, String serviceType) throws AdminException;

    public boolean existsServiceArchive(String folderName, String serviceName, String serviceType) throws AdminException;

    public void putFolder(Folder folder) throws AdminException;

    public Folder getFolder(String folderName) throws AdminException;

    public Folder[] getAllFolders() throws AdminException;

    public boolean existsFolder(String folderName) throws AdminException;

    /**
     * The comment on removeAllFolders notes that service directories are stored as folders, so
     * they are folders here too.
     */
    public void removeFolder(String folderName) throws AdminException;

    /**
     * Removes all folders in the configuration store. Not that the service directories
     * are stored as "folders", and as such they will also be returned by this call.
     *
     * @throws AdminException
     */
    public void removeAllFolders() throws AdminException;

    public void putServerDir(ServerDirectory serverDir) throws AdminException;

    public ServerDirectory getServerDirByName(String dirName) throws AdminException;

    public ServerDirectory[] getAllServerDirs() throws AdminException;

    /**
     * This overload filters by directory type, while existsServerDirType asks whether any
     * directory of that type exists.
     */
    public ServerDirectory[] getAllServerDirs(ServerDirectoryType dirType) throws AdminException;

    public boolean existsServerDir(String dirName) throws AdminException;

    public boolean existsServerDirType(ServerDirectoryType dirType) throws AdminException;

    public void removeServerDir(String dirName) throws AdminException;

    public void removeAllServerDirs() throws AdminException;

    public void putPkg(Item pkg) throws AdminException;

    public Item getPkg(String pkgName) throws AdminException;

    public Item[] getAllPkgs() throws AdminException;

    public boolean existsPkg(String pkgName) throws AdminException;

    public void removePkg(String pkgName) throws AdminException;

    public void removeAllPkgs() throws AdminException;

    /**
     * Returns the Dataspace object from the configuration store.
     */
    public Dataspace getDataspace() throws AdminException;

    /**
     * Saves the Dataspace object into the configuration store.
     */
    public void putDataspace(Dataspace dataspace) throws AdminException;

    /**
     * Saves the Dataspace configuration. This includes the maximum number of DAs, maximum number of
     * DBs, etc.
     */
    public void putDataspaceConfig(DataspaceConfig dataspaceConfig) throws AdminException;

    /**
     * Data items are keyed by path. getAllDataItems starts from startingPath, whereas
     * getRootDataItems returns the top level.
     */
    public void putDataItem(DataItem dataItem) throws AdminException;

    public DataItem getDataItem(String dataPath) throws AdminException;

    public DataItem[] getRootDataItems() throws AdminException;

    public void removeDataItem(String dataPath) throws AdminException;

    public DataItem[] getAllDataItems(String startingPath) throws AdminException;

    /**
     * Returns the current Dataspace configuration.
     *
     */
    public DataspaceConfig getDataspaceConfig() throws AdminException;

    /**
     * Returns the last modification time of the security configuration, in Java epoch milliseconds
     * (milliseconds since January 1, 1970 at 00:00).
     */
    public long securityConfigLastModified() throws AdminException;

    /**
     * Sets the last modified time of the security configuration.
     */
    public void setSecurityConfigLastModified(long lastModified) throws AdminException;

    /**
     * The security config and the token manager config are stored and read through separate calls.
     */
    public void putSecurityConfig(SecurityConfig securityConfig) throws AdminException;

    public void putTokenManagerConfig(TokenManagerConfig tokenConfig) throws AdminException;

    public SecurityConfig getSecurityConfig() throws AdminException;

    public TokenManagerConfig getTokenManagerConfig() throws AdminException;

    /**
     * There is a single superuser: put, get and remove take no name.
     */
    public void putSuperUser(User superUser) throws AdminException;

    public void removeSuperUser() throws AdminException;

    public User getSuperUser() throws AdminException;

    /**
     * Validates a superuser username and password.
     *
     * @return true if successful; false otherwise
     */
    public boolean validateSuperUser(String username, String password) throws AdminException;

    /**
     * Validates site credentials.
     *
     * @return true if successful; false otherwise
     */
    public boolean validateSiteCredentials(String userId, String sitePassword) throws AdminException;

    /**
     * Each role name maps to one Privilege here. put takes one and get returns one, and
     * getAllRolesWithPrivilege is the reverse lookup.
     */
    public void putRolePrivilege(String roleName, Privilege privilege) throws AdminException;

    public Privilege getRolePrivilege(String roleName) throws AdminException;

    public String[] getAllRolesWithPrivilege(Privilege privilege) throws AdminException;

    public void removeRolePrivilege(String roleName) throws AdminException;

    /**
     * The site key and site password are stored separately. siteKeyExists tests only the key.
     */
    public void putSiteKey(String siteKey) throws AdminException;

    public void putSitePassword(String sitePassword) throws AdminException;

    public String getSiteKey() throws AdminException;

    public String getSitePassword() throws AdminException;

    public void removeSitePassword() throws AdminException;

    public boolean siteKeyExists() throws AdminException;

    public void removeSiteKey() throws AdminException;

    /**
     * Both halves of the key pair are written in one call but read back through separate getters.
     */
    public void putKeys(String publicKey, String privateKey) throws AdminException;

    public String getPublicKey() throws AdminException;

    public String getPrivateKey() throws AdminException;

    /**
     * There is one web adaptor config, while individual web adaptors are addressed by id.
     */
    public void putWebAdaptorConfig(WebAdaptorConfig webAdaptorConfig) throws AdminException;

    public WebAdaptorConfig getWebAdaptorConfig() throws AdminException;

    public void removeWebAdaptorConfig() throws AdminException;

    public void putWebAdaptor(WebAdaptor webAdaptor) throws AdminException;

    public WebAdaptor getWebAdaptor(String id) throws AdminException;

    public WebAdaptor[] getAllWebAdaptors() throws AdminException;

    public void removeWebAdaptor(String webAdaptorId) throws AdminException;

    public LogConfig getLogConfig() throws AdminException;

    public void putLogConfig(LogConfig logConfig) throws AdminException;

    /**
     * Extension files are addressed by extension name and passed in and out as streams.
     */
    public void putExtensionFile(String extensionName, InputStream extFileStream) throws AdminException;

    public InputStream getExtensionFile(String extensionName) throws AdminException;

    public void removeExtensionFile(String extensionName) throws AdminException;

    public String[] getAllExtensionFilenames() throws AdminException;

    public void putServerTypesExtFile(String extensionFilepath) throws AdminException;

    public String getServerTypesExtFile() throws AdminException;

    public void putSystemProperties(SystemProperties systemProperties) throws AdminException;

    public SystemProperties getSystemProperties() throws AdminException;

    /**
     * Turns on startup report capture for the service. If this method has not been called, startup
     * reports will not be generated by the service. Calling this method will put the Service into
     * starting mode and it will generate a startup report.
     *
     *
     */
    public void activateServiceStartupReports(String folderName, String serviceName,
                                              String serviceType, String machineName,
                                              int maxReports) throws AdminException;

    /**
     * Deactivates service startup reports for a given machine, meaning the container for the
     * startup reports will be no longer available.
     *
     */
    public void deactivateServiceStartupReports(String folderName, String serviceName,
                                                String serviceType, String machineName) throws AdminException;

    /**
     * Tells if Service startup reports are active or not.
     *
     * @return True if service startup reports are active, else false.
     */
    public boolean isServiceStartupReportsActive(String folderName, String serviceName,
                                                 String serviceType, String machineName) throws AdminException;

    /**
     * Returns count of reports in the machine, -1 if startup report is not active
     * for the service on the given machine.
     *
     */
    public int getNumberOfReports(String folderName, String serviceName, String serviceType,
                                  String machineName) throws AdminException;

    /**
     * Adds <code>serviceStartupReport</code> to the list of startup reports for the service
     * on the machine.
     */
    public void putServiceStartupReport(String folderName, String serviceName, String serviceType,
                                        String machineName, ServiceStartupReport serviceStartupReport) throws AdminException;

    /**
     * Returns all ServiceStartupReports on the machine for the service, or an empty array if no
     * reports found for the service.
     *
     */
    public ServiceStartupReport[] getAllServiceStartupReports(String folderName, String serviceName,
                                                              String serviceType, String machineName) throws AdminException;

    /**
     * Inserts an async job <code>jobId</code> into the configuration store.
     */
    public void putAsyncJob(String jobId) throws AdminException;

    /**
     * Inserts a name-value attribute pair for the job with <code>jobId</code> into the
     * configuration store.
     */
    public void putAsyncJobAttr(String jobId, String attrName, Object attrValue) throws AdminException;

    /**
     * Returns the value for property <code>attrName</code> for the job with <code>jobId</code>, or
     * null if the job with the supplied jobId does not exist.
     */
    public Object getAsyncJobAttr(String jobId, String attrName) throws AdminException;

    /**
     * Returns all attributes for the async job with <code>jobId</code> as a Map of key/value pairs.
     */
    public Map<String, Object> getAsyncJobAttrs(String jobId) throws AdminException;

    /**
     * Inserts the <code>status</code> for the async job with <code>jobId</code> into the
     * configuration store.
     */
    public void putAsyncJobStatus(String jobId, AsyncJobStatus status) throws AdminException;

    /**
     * Inserts the async job message for the job with <code>jobId</code> into the configuration
     * store.
     */
    public void putAsyncJobMessage(String jobId, String message) throws AdminException;

    /**
     * Adds an exception message for an async job, for example, to report an update service failure.
     * Used by the server for async jobs, not static methods that throw exceptions.
     *
     */
    public void putAsyncJobError(String jobId, String message) throws AdminException;

    /**
     * Like the other async job calls, this addresses the job by jobId.
     */
    public String[] getAsyncJobErrors(String jobId) throws AdminException;

    /**
     * Returns the status of the async job with <code>jobId</code>, or <code>null</code> if the job
     * with the specified jobId does not exist.
     */
    public AsyncJobStatus getAsyncJobStatus(String jobId) throws AdminException;

    /**
     * Returns all the status messages for the async job with <code>jobId</code>.
     */
    public String[] getAsyncJobMessages(String jobId) throws AdminException;

    /**
     * Returns the ids for all async job that are currently in the configuration store.
     */
    public String[] getAllAsyncJobs() throws AdminException;

    /**
     * Inserts the name of the async job with <code>jobId</code> into the configuration store.
     *
     */
    public void putAsyncJobName(String jobId, String jobName) throws AdminException;

    /**
     * Returns the name of the async job with <code>jobId</code> from the configuration store.
     */
    public String getAsyncJobName(String jobId) throws AdminException;

    /**
     * Inserts the result of the async job with <code>jobId</code> into the configuration store.
     * This result should be meaningful and consumable by the client.
     */
    public void putAsyncJobResult(String jobId, Object result) throws AdminException;

    /**
     * Returns the result produced by the async job with <code>jobId</code>.
     */
    public Object getAsyncJobResult(String jobId) throws AdminException;

    /**
     * Removes the async job with <code>jobId</code> from the configuration store.
     */
    public void removeAsyncJob(String jobId);

    /**
     * Removes all async jobs from the configuration store.
     */
    public void removeAllAsyncJobs();

    /**
     * The handler parameters go in and out as one whole map, with no per-key call.
     */
    public void putHandlersConfigParams(Map<String, String> handlerParams) throws AdminException;

    public Map<String, String> getHandlersConfigParams() throws AdminException;

    /**
     * Generates a self-signed certificate and stores it as <code>alias</code> in the keystore for
     * <code>serverMachine</code>.
     */
    public void generateSSLCertificate(String alias, String keyAlgorithm, int keySize, String commonName,
                                       String orgUnit, String org, String locality, int validity,
                                       ServerMachine serverMachine, String state, String country,
                                       String password, String sigAlgorithm,
                                       String subAlternativeNames) throws AdminException;

    /**
     * Imports a certificate and stores it as <code>alias</code> in the keystore for
     * <code>serverMachine</code>. If a <code>certSiteName</code> is provided, that is assigned as
     * the certificate machine name, otherwise the name of the serverMachine being processed is
     * used.
     */
    public String importSSLCertificate(String alias, ServerMachine serverMachine, InputStream data,
                                       String certSiteName, String password, String certType, String certAlias,
                                       String storeType) throws AdminException;

    /**
     * Imports a keystore, then imports all the certificates from it into the internal keystore of
     * <code>serverMachine</code>. Each imported certificates is imported with certificate file name
     * as alias and the name of the machine being processed as machine name.
     */
    public String importKeyStore(String format, String storeType, String password,
                                 ServerMachine serverMachine, InputStream data, String alias,
                                 String toStoreType, String toStorePassword, String certAlias,
                                 String machineName
    ) throws AdminException;

    /**
     * Exports the certificate <code>alias</code> within the keystore of the
     * <code>serverMachine</code>.
     */
    public List<Object> exportSSLCertificate(String machineName, String alias) throws AdminException;

    /**
     * Deletes the certificate <code>alias</code> from within the keystore of the
     * <code>serverMachine</code>.
     */
    public String deleteSSLCertificate(String machineName, String alias, String certType,
                                       String certSiteName, String password, String storeType) throws AdminException;

    /**
     * Lists all certificates within the keystore of <code>serverMachine</code>.
     */
    public List<String> listSSLCertificates(ServerMachine serverMachine, String certType, String storeType,
                                            String password) throws AdminException;

    /**
     * Lists the certificate <code>alias</code> within the keystore of <code>serverMachine</code>.
     */
    public List<String> listSSLCertificate(String alias, ServerMachine serverMachine, String certType,
                                           String storeType, String password) throws AdminException;

    /**
     * Generates a CSR to be used to generate / sign SSL certificates. The supplied alias is stored
     * in the keystore as the alias, as well as used as the Common Name in the CSR.
     */
    public String generateCSR(String alias, ServerMachine serverMachine, String sigAlgorithm,
                              String password, String certAlias, String storeType) throws AdminException;

    /**
     * newPassword comes before password, and both are Strings, so swapping them at a call site
     * still compiles.
     */
    public String changeKeyStorePassword(ServerMachine serverMachine, String storeType, String newPassword,
                                         String password, String alias) throws AdminException;

    /**
     * There are two overloads. This one works from store-type names, and the other takes keystore
     * data as a stream plus a target machine.
     */
    public void copyKeyStoreAndCerts(String storeTypeSite, String storeTypeMachine) throws AdminException;

    public void copyKeyStoreAndCerts(InputStream keyStoreData, ServerMachine serverMachine,
                                     String storeTypeMachine, boolean assumeExists) throws AdminException;

    /**
     * Validates the keystore to ensure that all of the keys within the internal keystore can be read.
     */
    public boolean validateKeyStore(ServerMachine serverMachine, String storeType, String alias,
                                    String password, boolean rootAccess) throws AdminException;

    /**
     * sslpassword and sslcredentialspwd are adjacent String parameters, so keep them in this order
     * at call sites.
     */
    public void updateWebServerSSLConfig(int sslPort, String sslKeyStoreName,
                                         ServerMachine serverMachine, String sslpassword,
                                         String sslcredentialspwd) throws AdminException;

    public void updateWebServerKeystorePath(String webServerKeyStorePath,
                                            ServerMachine serverMachine) throws AdminException;

    /**
     * This version is a String and is separate from the long store-version constants above.
     */
    public String getVersion() throws AdminException;

    public void putVersion(String version) throws AdminException;

    /**
     * generateRSAkeys and storeRSAkeys both return an RSACrypto, and removeRSAKeys takes no
     * argument.
     */
    public RSACrypto generateRSAkeys() throws AdminException;

    public RSACrypto storeRSAkeys(RSACrypto rsacrypto) throws AdminException;

    public void removeRSAKeys() throws AdminException; 

    public RSACrypto getRSACryptoInstance() throws AdminException;

    /**
     * Platform services are written and removed as objects but read by service name.
     */
    public void putPlatformService(PlatformService platformService) throws AdminException;

    public PlatformService getPlatformService(String service) throws AdminException;

    /**
     * Status is read by service name but written with the service object plus a State.
     */
    public State getPlatformServiceStatus(String service) throws AdminException;

    public void putPlatformServiceStatus(PlatformService platformService, State state) throws AdminException;

    public List<PlatformService> getAllPlatformServices() throws AdminException;

    public void removePlatformService(PlatformService platformService) throws AdminException;

    /**
     * This returns the keystore of the named machine as raw bytes, whereas copyKeyStoreAndCerts
     * takes keystore data as a stream.
     */
    public byte[] exportKeyStore(String machineName) throws AdminException;

    /**
     * This is declared without public, but interface methods are implicitly public, so it is
     * callable like the rest.
     */
    DeploymentConfig getDeploymentConfig() throws AdminException;

    void putDeploymentConfig(DeploymentConfig deploymentConfig) throws AdminException;

}
