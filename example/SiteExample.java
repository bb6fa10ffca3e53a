import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocol;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocolType;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.plugins.AutomaticMachineRenameObserver;
import com.esri.arcgis.discovery.admin.plugins.LogFileLimiter;
import com.esri.arcgis.discovery.admin.plugins.LogServiceObserver;
import com.esri.arcgis.discovery.admin.plugins.ServerUpgradeObserver;
import com.esri.arcgis.discovery.admin.plugins.ServiceInstanceMonitor;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupResult;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPeriodicTask;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import webapp.WebApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The callers' part of the site's administration, in short: opens the site on a new home folder and
 * prints what its configuration store holds; then, with the stand-in web application at this machine's admin
 * URL, configures and registers this machine, creates a cluster of it and starts a service there; then it
 * auto-deploys the services of its own autodeploy folder (example/autodeploy) to that cluster; last, it
 * plays the node agent, which loads the plug-ins, starts them, runs each periodic one once and stops them.
 */
public class SiteExample {

  public static void main(String[] args) throws Exception {
    System.setProperty("AGSSERVER", Files.createTempDirectory("agsserver").toString());
    // the web server's ports are read once: the web application takes them before the site is opened
    WebApplication.start();
    try {
      run();
    } finally {
      WebApplication.stop();
    }
  }

  private static void run() throws Exception {
    SiteManager site = SiteManager.getInstance();
    ConfigStore store = site.getConfigStore();
    System.out.println("home: " + System.getProperty("AGSSERVER"));
    System.out.println("configuration store: " + store.getConfigStoreConnection().getConnectionString());
    System.out.println("site configured: " + site.isSiteConfigured() + ", site key present: " + store.siteKeyExists());
    for (ServerDirectory dir : store.getAllServerDirs())
      System.out.println("server directory: " + dir.getDirectoryPath() + " (" + dir.getVirtualPath() + ")");

    String machine = AGSIPUtil.getFQLocalHost();
    ServerMachineConfig config = new ServerMachineConfig();
    config.setMachineName(machine);
    ServerMachineConfigurator.configure(config, null);
    ServerMachineConfigurator.initializeAppServer(config, AdminProperties.get("APP_SERVER_ADMIN_USER"), store.getSitePassword());
    site.getServerMachineManager().registerServerMachine(new ServerMachine(machine));
    Cluster cluster = new Cluster("default");
    cluster.addMachine(machine);
    cluster.setProtocol(new ClusterProtocol(ClusterProtocolType.TCP));
    site.getClusterManager().createCluster(cluster);
    System.out.println("machine " + machine + ": " + Status.toJSON(site.getServerMachineManager().getServerMachineStatus(machine)));
    System.out.println("cluster: " + Cluster.toJSON(site.getClusterManager().getCluster("default")));
    Service service = new Service("Geometry", "GeometryServer");
    service.setClusterName("default");
    site.getServiceManager().createService("", service, false);
    for (ServiceStartupResult result : site.getServiceManager().startServices(Arrays.asList(new FQServiceName("", "Geometry", "GeometryServer"))))
      System.out.println("service Geometry.GeometryServer: " + result.getState(null));

    // the services of the autodeploy folder go to the default cluster and start there; a start of them
    // gives their startup result
    for (File file : new File("example/autodeploy").listFiles())
      Files.copy(file.toPath(), new File(PathFinder.getAutoDeployDir(true), file.getName()).toPath());
    site.getClusterManager().autodeployServicesToDefaultCluster();
    for (Service deployed : site.getServiceManager().getAllServices("Utilities"))
      for (ServiceStartupResult result : site.getServiceManager().startServices(Arrays.asList(new FQServiceName("Utilities", deployed.getName(), deployed.getType()))))
        System.out.println("autodeployed: " + result.toJSON());

    // the node agent's part: the context it hands each plug-in, then the plug-ins' life on this machine
    NodeAgentContext context = new NodeAgentContext() {
      @Override
      public Logger getLogger() {
        return LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
      }
    };
    Map<String, String> properties = new HashMap<String, String>();
    NodeAgentObserver[] observers = { new LogServiceObserver(), new AutomaticMachineRenameObserver(), new ServerUpgradeObserver() };
    NodeAgentPlugin[] plugins = { new LogFileLimiter(), new ServiceInstanceMonitor() };
    for (NodeAgentObserver observer : observers) {
      observer.load(properties, context);
      observer.beforeStart();
    }
    for (NodeAgentPlugin plugin : plugins) {
      plugin.load(properties, context);
      plugin.start();
    }
    for (NodeAgentObserver observer : observers)
      observer.afterStart();
    for (NodeAgentPlugin plugin : plugins) {
      if (plugin.isPeriodicTask())
        ((NodeAgentPeriodicTask) plugin).run();
      plugin.stop();
      System.out.println("plug-in " + plugin.getName() + ": started, ran once (every " + plugin.getPeriodicInterval() + " minutes), stopped");
    }
    for (NodeAgentObserver observer : observers) {
      observer.beforeStop();
      observer.afterStop();
      System.out.println("observer " + observer.getName() + ": started and stopped");
    }
  }
}
