package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.services.startup.ServiceDeployer;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStarter;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupResult;
import com.esri.arcgis.discovery.admin.services.startup.ServiceUndeployer;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Manages the site's folders and services: their configurations and item info in the configuration store,
 * and their instances, started through {@link ServiceStarter} on the machines of a service's cluster and
 * run on each machine by its app server. The root folder is named "".
 */
public class ServiceManager implements ResourceManager {
   private static final String ROOT_FOLDER = "";

   private ConfigStore configStore;
   /**
    * Read once per manager; every app server call pairs this user with the site password, fetched
    * from the store at each call.
    */
   private final String appServerUser = AdminProperties.get("APP_SERVER_ADMIN_USER");

   @Override
   public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException {
      this.configStore = configStore;
      // Makes sure services can be created at the root of a new store; an existing root folder is
      // left as it is.
      if (!configStore.existsFolder(ROOT_FOLDER))
         configStore.putFolder(new Folder(ROOT_FOLDER));
   }

   @Override
   public void refresh(ConfigStore configStore) throws AdminException {
      // Only swaps the store; unlike initialize it does not create the root folder.
      this.configStore = configStore;
   }

   @Override
   public void cleanup() throws AdminException {
   }

   @Override
   public ConfigStore getConfigStore() {
      return configStore;
   }

   /** @return the folders, the root folder among them */
   public Folder[] getAllFolders() throws AdminException {
      return configStore.getAllFolders();
   }

   /** @return the folder, null if there is none of that name */
   public Folder getFolder(String folderName) throws AdminException {
      return configStore.getFolder(folderName);
   }

   /**
    * Creates a folder.
    * @throws AdminException if a folder of that name exists
    */
   public void createFolder(Folder folder) throws AdminException {
      if (configStore.existsFolder(folder.getName()))
         throw new AdminException(AgsadminLogCode.FOLDER_ALREADY_EXISTS.params(folder.getName()));
      configStore.putFolder(folder);
   }

   /** @return the services of a folder */
   public Service[] getAllServices(String folderName) throws AdminException {
      return configStore.getAllServices(folderName);
   }

   /** @return the service, null if there is none */
   public Service getService(String folderName, String serviceName, String serviceType) throws AdminException {
      return configStore.getService(folderName, serviceName, serviceType);
   }

   /**
    * Adds a service, stopped, and starts it when asked.
    * @throws AdminException if the folder does not exist, the service does, or the start fails
    */
   public void createService(String folderName, Service service, boolean start) throws AdminException {
      FQServiceName fqsn = new FQServiceName(folderName, service.getName(), service.getType());
      // The folder is checked before the lock is taken; the existence check and the write are both
      // made while the service's lock is held.
      if (!configStore.existsFolder(folderName))
         throw new AdminException(AgsadminLogCode.FOLDER_DOES_NOT_EXIST.params(folderName));
      configStore.acquireServiceLock(folderName, service.getName(), service.getType(), SiteManager._maxLockWaitTime);
      try {
         if (configStore.existsService(folderName, service.getName(), service.getType()))
            throw new AdminException(AgsadminLogCode.SERVICE_ALREADY_EXISTS.params(fqsn.getFQSN()));
         // Always stored stopped; starting is left to startServices after the lock is released.
         service.setConfiguredState(State.STOPPED);
         configStore.putService(folderName, service);
      } finally {
         configStore.releaseServiceLock(folderName, service.getName(), service.getType());
      }
      // A failed start throws, but the service stays stored.
      if (start)
         startServices(Arrays.asList(fqsn));
   }

   /**
    * Replaces a service's configuration; a started service is restarted with it.
    * @throws AdminException if the service does not exist or the restart fails
    */
   public void editService(String folderName, Service service) throws AdminException {
      FQServiceName fqsn = new FQServiceName(folderName, service.getName(), service.getType());
      Service existing;
      configStore.acquireServiceLock(folderName, service.getName(), service.getType(), SiteManager._maxLockWaitTime);
      try {
         // Throws if the service isn't there, so editing never creates one.
         existing = getExistingService(fqsn);
         // stored in the existing service's state; the caller's definition keeps its own
         State configuredState = service.getConfiguredState();
         service.setConfiguredState(existing.getConfiguredState());
         configStore.putService(folderName, service);
         service.setConfiguredState(configuredState);
      } finally {
         configStore.releaseServiceLock(folderName, service.getName(), service.getType());
      }
      // existing holds what was stored before the write. Undeploying uses its cluster, so a
      // service moved to another cluster is taken off the machines it ran on; errors are thrown. A
      // stopped service is only stored.
      if (existing.getConfiguredState() == State.STARTED) {
         undeploy(fqsn, existing, true);
         startServices(Arrays.asList(fqsn));
      }
   }

   /**
    * Removes services with their item info, after taking their instances off the machines.
    * @param force whether a service is removed even when a machine fails to take its instances off
    * @throws AdminException if a service does not exist, or an undeployment fails without force
    */
   public void deleteServicesEx(List<FQServiceName> services, boolean force) throws AdminException {
      // Each service is locked, undeployed and removed in turn; the first failure ends the loop,
      // so the services before it are removed and those after it are untouched.
      for (FQServiceName fqsn : services) {
         configStore.acquireServiceLock(fqsn.getFolderName(), fqsn.getServiceName(), fqsn.getServiceType(), SiteManager._maxLockWaitTime);
         try {
            // Asks the undeploy to throw only without force; a throw leaves this service and its
            // item info in the store.
            undeploy(fqsn, getExistingService(fqsn), !force);
            configStore.removeService(fqsn.getFolderName(), fqsn.getServiceName(), fqsn.getServiceType());
            configStore.deleteServiceItemInfo(fqsn.getFolderName(), fqsn.getServiceName(), fqsn.getServiceType());
         } finally {
            configStore.releaseServiceLock(fqsn.getFolderName(), fqsn.getServiceName(), fqsn.getServiceType());
         }
      }
   }

   /**
    * Starts services on the machines of their clusters; a service that did not start is taken off them again.
    * @return the startup result of each service
    * @throws AdminException if a start fails
    */
   public List<ServiceStartupResult> startServices(List<FQServiceName> services) throws AdminException {
      List<ServiceStartupResult> results = new ArrayList<ServiceStartupResult>();
      // Services start one at a time in list order; the first failure throws, so later ones are
      // not started and the results gathered so far are not returned.
      for (FQServiceName fqsn : services) {
         try {
            ServiceStarter starter = new ServiceStarter(fqsn);
            starter.call();
            starter.cleanUp();
            results.add(starter.getStartupResult());
         } catch (AdminException e) {
            // An AdminException passes through unchanged; any other exception from the starter is
            // wrapped in one.
            throw e;
         } catch (Exception e) {
            throw new AdminException(e);
         }
      }
      return results;
   }

   /** @return the service's item info; the default one when none was written */
   public ServiceItemInfo getServiceItemInfo(String folderName, String serviceName, String serviceType) throws AdminException {
      // Throws for an unknown service first, so a missing service never gets the default item
      // info.
      getExistingService(new FQServiceName(folderName, serviceName, serviceType));
      ServiceItemInfo itemInfo = configStore.getServiceItemInfo(folderName, serviceName, serviceType);
      // Built from "", which ServiceItemInfo turns into its built-in default JSON, not an empty
      // object.
      return itemInfo != null ? itemInfo : new ServiceItemInfo("");
   }

   /** Writes a service's item info and its thumbnail. */
   public void updateServiceItemInfo(String folderName, String serviceName, String serviceType, ServiceItemInfo itemInfo) throws AdminException {
      getExistingService(new FQServiceName(folderName, serviceName, serviceType));
      configStore.putServiceItemInfo(folderName, serviceName, serviceType, itemInfo, true);
      Object thumbnail = itemInfo.getThumbNailData();
      // getThumbNailData turns stored bytes into a fresh stream, so a thumbnail set as a stream or
      // as bytes is uploaded after the item info; other kinds are not.
      if (thumbnail instanceof InputStream)
         configStore.uploadServiceItemInfoData(folderName, serviceName, serviceType, ServiceItemInfo.THUMBNAIL,
               itemInfo.getThumbnailFilename(), (InputStream) thumbnail, true);
   }

   /**
    * Deploys services on this machine's app server.
    * @param force whether a service the app server runs is deployed again
    */
   public void deployServicesLocal(List<FQServiceName> services, boolean force) throws AdminException {
      AppServer appServer = AppServer.getInstance();
      String password = configStore.getSitePassword();
      for (FQServiceName s : services) {
         // A negative answer is taken as not deployed here and deploys it; zero or more leaves it
         // alone unless force is set.
         if (force || appServer.isServiceStarted(s.getFolderName(), s.getServiceName(), s.getServiceType(), appServerUser, password) < 0)
            appServer.deployService(s.getFolderName(), s.getServiceName(), s.getServiceType(), appServerUser, password);
      }
   }

   /** Takes services off this machine's app server. */
   public void undeployServicesLocal(List<FQServiceName> services) throws AdminException {
      AppServer appServer = AppServer.getInstance();
      String password = configStore.getSitePassword();
      for (FQServiceName s : services)
         appServer.undeployService(s.getFolderName(), s.getServiceName(), s.getServiceType(), appServerUser, password);
   }

   /**
    * Deploys the started services of a machine's cluster on the machine.
    * @param waitTillStarted whether to wait until each service reports its instances started
    */
   public void deployServicesToMachine(String machineName, boolean waitTillStarted) throws AdminException {
      Cluster cluster = configStore.getClusterForMachine(machineName);
      // A machine in no cluster has nothing to deploy, so this returns without error.
      if (cluster == null)
         return;
      ServerMachine machine = configStore.getServerMachine(machineName);
      // Only services configured STARTED are deployed, in turn; the first failure stops the rest.
      for (FQServiceName fqsn : getClusterServices(cluster.getClusterName(), true)) {
         try {
            ServiceDeployer deployer = new ServiceDeployer(fqsn, machine, waitTillStarted);
            deployer.call();
            deployer.cleanUp();
         } catch (AdminException e) {
            throw e;
         } catch (Exception e) {
            throw new AdminException(e);
         }
      }
   }

   /** Takes the services of a machine's cluster off the machine; failures are logged. */
   public void undeployServicesFromMachine(String machineName) throws AdminException {
      Cluster cluster = configStore.getClusterForMachine(machineName);
      if (cluster == null)
         return;
      ServerMachine[] machine = {configStore.getServerMachine(machineName)};
      // Every service of the cluster, started or not, is undeployed, and errors are not thrown.
      for (FQServiceName fqsn : getClusterServices(cluster.getClusterName(), false))
         new ServiceUndeployer(fqsn).undeployService(machine, false);
   }

   /** Leaves the services of a cluster that is deleted without a cluster, stopped. */
   public void removeClusterReferences(String clusterName) throws AdminException {
      for (Folder folder : configStore.getAllFolders()) {
         for (Service service : configStore.getServicesForCluster(clusterName, folder.getName())) {
            // Cleared and stopped so the service is not started on a cluster that no longer
            // exists.
            service.setClusterName(null);
            service.setConfiguredState(State.STOPPED);
            configStore.putService(folder.getName(), service);
         }
      }
   }

   /**
    * @param machines the machines, by name, to ask
    * @return the instances of the service that each machine's app server runs
    */
   public ServiceStatInfo[] getServiceStats(String folderName, Service service, Map<String, ServerMachineConfig> machines) throws AdminException {
      AppServer appServer = AppServer.getInstance();
      String password = configStore.getSitePassword();
      List<ServiceStatInfo> stats = new ArrayList<ServiceStatInfo>();
      for (Map.Entry<String, ServerMachineConfig> machine : machines.entrySet()) {
         // A negative answer counts as zero free instances; busy is always reported as 0.
         int running = appServer.isServiceStartedOnMachine(folderName, service.getName(), service.getType(), appServerUser, password, machine.getValue());
         stats.add(new ServiceStatInfo(machine.getKey(), 0, Math.max(running, 0)));
      }
      return stats.toArray(new ServiceStatInfo[0]);
   }

   private Service getExistingService(FQServiceName fqsn) throws AdminException {
      Service service = configStore.getService(fqsn.getFolderName(), fqsn.getServiceName(), fqsn.getServiceType());
      if (service == null)
         throw new AdminException(AgsadminLogCode.SERVICE_DOES_NOT_EXIST.params(fqsn.getFQSN()));
      return service;
   }

   // takes a service off the machines of its cluster
   private void undeploy(FQServiceName fqsn, Service service, boolean throwOnError) throws AdminException {
      String clusterName = service.getClusterName();
      // A service with no cluster, or whose cluster is gone, has no machines to leave; this
      // returns without error.
      if (clusterName == null || !configStore.existsCluster(clusterName))
         return;
      String[] names = configStore.getCluster(clusterName).getMachines();
      ServerMachine[] machines = new ServerMachine[names.length];
      for (int i = 0; i < names.length; i++)
         machines[i] = configStore.getServerMachine(names[i]);
      new ServiceUndeployer(fqsn).undeployService(machines, throwOnError);
   }

   private List<FQServiceName> getClusterServices(String clusterName, boolean startedOnly) throws AdminException {
      List<FQServiceName> services = new ArrayList<FQServiceName>();
      for (Folder folder : configStore.getAllFolders()) {
         for (Service service : configStore.getServicesForCluster(clusterName, folder.getName())) {
            // With startedOnly false every service of the cluster is listed, whatever its state.
            if (!startedOnly || service.getConfiguredState() == State.STARTED)
               services.add(new FQServiceName(folder.getName(), service.getName(), service.getType()));
         }
      }
      return services;
   }
}
