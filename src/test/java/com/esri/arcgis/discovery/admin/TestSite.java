package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocol;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocolType;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import webapp.WebApplication;

import java.nio.file.Path;

/**
 * A site on a temporary home whose one machine is this one, as the callers set it up: the web application at
 * this machine's admin URL, the machine configured and registered, a cluster of it started.
 */
public final class TestSite {

  /**
   * This class only holds static helpers, so it cannot be instantiated.
   */
  private TestSite() {
  }

  /** Opens the site on the home, with the web application started. */
  public static SiteManager open(Path home) throws Exception {
    // This is set before the web application starts and before getInstance, so both see the
    // temporary home.
    System.setProperty("AGSSERVER", home.toString());
    WebApplication.start();
    return SiteManager.getInstance();
  }

  /** Configures this machine and registers it with the site. @return its name */
  public static String registerThisMachine() throws Exception {
    SiteManager site = SiteManager.getInstance();
    String machine = AGSIPUtil.getFQLocalHost();
    ServerMachineConfig config = new ServerMachineConfig();
    config.setMachineName(machine);
    ServerMachineConfigurator.configure(config, null);
    // The app server is initialized with the site password, so the site's config store must
    // already be open; that is why getInstance comes first.
    ServerMachineConfigurator.initializeAppServer(config, AdminProperties.get("APP_SERVER_ADMIN_USER"),
        site.getConfigStore().getSitePassword());
    // The machine is registered only after it has been configured and its app server initialized.
    site.getServerMachineManager().registerServerMachine(new ServerMachine(machine));
    return machine;
  }

  /** Creates a cluster of this machine on the TCP protocol, which starts it. */
  public static Cluster createCluster(String name, String machine) throws Exception {
    Cluster cluster = new Cluster(name);
    cluster.addMachine(machine);
    cluster.setProtocol(new ClusterProtocol(ClusterProtocolType.TCP));
    SiteManager.getInstance().getClusterManager().createCluster(cluster);
    // This returns the stored cluster rather than the argument, so callers see values the manager
    // assigned, such as the TCP port that was never set here.
    return SiteManager.getInstance().getClusterManager().getCluster(name);
  }

  /** Leaves the site and stops the web application. */
  public static void close() throws Exception {
    // This undoes open in reverse order: it leaves the site first, then stops the web application.
    SiteManager.getInstance().disconnectFromSite();
    WebApplication.stop();
  }
}
