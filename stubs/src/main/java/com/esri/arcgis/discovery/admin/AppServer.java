/*
 * Stand-in for the app server of a machine, the process that hosts the service instances. It keeps, per
 * machine (the installation under the home folder), the configuration it was given, whether it is started,
 * the cluster it joined and the services it runs; deploying a service writes one STARTED startup report per
 * minimum instance into the configuration store, as the instances of the real app server do.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupReport;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupState;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.naming.Context;

public class AppServer {

  private static final AppServer instance = new AppServer();

  private final Map<String, Machine> machines = new HashMap<String, Machine>();

  private static class Machine {
    ServerMachineConfig config;
    boolean started;
    String clusterName;
    final TreeSet<String> services = new TreeSet<String>();
  }

  public static AppServer getInstance() {
    return instance;
  }

  // The app server of the installation under the current home folder
  private synchronized Machine local() {
    Machine machine = machines.get(PathFinder.getArcGISHomeDir());
    if (machine == null) {
      machine = new Machine();
      machines.put(PathFinder.getArcGISHomeDir(), machine);
    }
    return machine;
  }

  private String localName() {
    ServerMachineConfig config = local().config;
    return config == null ? AGSIPUtil.getFQLocalHost() : config.getMachineName();
  }

  /** Takes the machine's name and ports; effective at the next start. */
  public void configure(ServerMachineConfig config, String adminName, String adminPassword) throws AdminException {
    local().config = config;
  }

  /** The stand-in keeps no users of its own: the credentials of every call are the site's. */
  public void setupSecurity(String adminName, String adminPassword) throws AdminException {
  }

  /** Joins the cluster: the services of another cluster that the machine ran are dropped. */
  public void joinCluster(Cluster cluster, ServerMachineConfig[] members, String adminName, String adminPassword)
      throws AdminException {
    Machine machine = local();
    if (!cluster.getClusterName().equals(machine.clusterName)) {
      machine.services.clear();
    }
    machine.clusterName = cluster.getClusterName();
  }

  public void start(String adminName, String adminPassword, long syncIntervalMs) throws AdminException {
    local().started = true;
  }

  public void stop(String adminName, String adminPassword, long timeoutSeconds) throws AdminException {
    local().started = false;
  }

  public boolean isStarted(String adminName, String adminPassword) throws AdminException {
    return local().started;
  }

  /**
   * @return whether the app server of the configured machine answers on its ports: only this machine's app
   *         server can be reached, and only on the ports it was configured with
   */
  public boolean isStartedOnMachine(String adminName, String adminPassword, ServerMachineConfig config)
      throws AdminException {
    Machine machine = local();
    return IPUtil.isLocalHost(config.getMachineName()) && machine.started && machine.config != null
        && machine.config.getAllPorts().equals(config.getAllPorts());
  }

  /**
   * Runs the service: one STARTED startup report per minimum instance goes into the configuration store. The
   * instances of a type that the service library does not know never start: they write no report. A stopped
   * app server cannot be reached: the deploy fails with a connection error.
   */
  public void deployService(String folderName, String serviceName, String serviceType, String adminName,
      String adminPassword) throws AdminException {
    if (!local().started) {
      throw new AdminException(new IOException(AgsadminLogCode.AGS_CONNECTION_ERROR.params(localName()).message()));
    }
    if (TypeManager.getTypeManager().getServiceTypeInfo(serviceType) == null) {
      return;
    }
    ConfigStore configStore = SiteManager.getInstance().getConfigStore();
    int instances = configStore.getService(folderName, serviceName, serviceType).getMinInstancesPerNode();
    local().services.add(new FQServiceName(folderName, serviceName, serviceType).toString());
    for (int i = 0; i < instances; i++) {
      ServiceStartupReport report = new ServiceStartupReport(new FQServiceName(folderName, serviceName, serviceType), localName());
      report.putState(ServiceStartupState.STARTED);
      configStore.putServiceStartupReport(folderName, serviceName, serviceType, localName(), report);
    }
  }

  public void undeployService(String folderName, String serviceName, String serviceType, String adminName,
      String adminPassword) throws AdminException {
    local().services.remove(new FQServiceName(folderName, serviceName, serviceType).toString());
  }

  public void cleanAllServices(String adminName, String adminPassword) throws AdminException {
    local().services.clear();
  }

  /** @return the running instances of the service on this machine: its minimum when deployed, else -1 */
  public int isServiceStarted(String folderName, String serviceName, String serviceType, String adminName,
      String adminPassword) throws AdminException {
    if (!local().started || !local().services.contains(new FQServiceName(folderName, serviceName, serviceType).toString())) {
      return -1;
    }
    return SiteManager.getInstance().getConfigStore().getService(folderName, serviceName, serviceType).getMinInstancesPerNode();
  }

  /** @return {@link #isServiceStarted} of the configured machine's app server, -1 when it cannot be reached */
  public int isServiceStartedOnMachine(String folderName, String serviceName, String serviceType, String adminName,
      String adminPassword, ServerMachineConfig config) throws AdminException {
    if (!isStartedOnMachine(adminName, adminPassword, config)) {
      return -1;
    }
    return isServiceStarted(folderName, serviceName, serviceType, adminName, adminPassword);
  }

  /** @return the naming properties with which clients find the services of the cluster on its machines */
  public Properties getEJBLookupProperties(Cluster cluster, List<ServerMachineConfig> members) {
    List<String> urls = new ArrayList<String>();
    for (ServerMachineConfig member : members) {
      urls.add(member.getMachineName() + ":" + member.getAllPorts().get("NamingPort"));
    }
    Properties properties = new Properties();
    properties.setProperty(Context.PROVIDER_URL, String.join(",", urls));
    return properties;
  }
}
