/*
 * Starts one service on every machine of the cluster it is assigned to. The constructor looks up
 * that cluster's machines from the config store. call() then takes the service lock, runs the
 * before-start hook and deploys to all machines in parallel with one ServiceDeployer each. It
 * merges the per-machine reports into one ServiceStartupResult. On success it saves the configured
 * state as STARTED and runs the on-start hook; on failure cleanUp undeploys from the same
 * machines, and the lock is released in every case.
 */
package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.services.ConfigFactoryProcessor;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.interop.AutomationException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ServiceStarter implements Callable<Void>
{
  private FQServiceName fqServiceName = null;
  private ServerMachine[] machines = null;
  private ServiceStartupResult startupResult = null;
  private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
  private String oldName = null;
  // configured value is in minutes, converted to milliseconds
  private static long startupTimeoutMillis = Long.parseLong(AdminProperties.get("LOCK_WAIT_TIMEOUT")) * 60L * 1000L;
  /**
   * Index 0 is the default result message, 1 is logged on failure, and 2 is used when startup is
   * interrupted.
   */
  private static final String[] messages = {"Service startup timed out.", "Failed to start service", "Service startup was interrupted (timed out)."};

  public ServiceStarter(FQServiceName fqsn) throws Exception
  {
    this(fqsn, null);
  }

  /**
   * Machines are resolved here, so construction itself throws for a service with no cluster or a
   * cluster with no machines; oldServiceName may be null, and only a non-null value is handed to
   * the service.
   */
  public ServiceStarter(FQServiceName fqsn, String oldServiceName) throws Exception {
    Args.checkForNull(new Object[] { fqsn });
    this.fqServiceName = fqsn;
    this.machines = resolveMachines(fqsn);
    this.oldName = oldServiceName;
    // Until call() replaces it, the result reads as TIMEOUT, so a caller that gives up waiting on
    // call() still sees a timeout.
    this.startupResult = new ServiceStartupResult(fqsn, ServiceStartupState.TIMEOUT, messages[0]);
  }

  public FQServiceName getFQServiceName()
  {
    return this.fqServiceName;
  }

  public ServiceStartupResult getStartupResult() {
    return this.startupResult;
  }

  /**
   * Replaces the machines resolved by the constructor; deployment and cleanUp both use whatever
   * array is set when they run.
   */
  public void setMachines(ServerMachine[] machines)
  {
    this.machines = machines;
  }

  @Override
  public Void call() throws Exception {
    ConfigStore configStore = ConfigStoreFactory.getConfigStore();
    String folderName = this.fqServiceName.getFolderName();
    String serviceName = this.fqServiceName.getServiceName();
    String serviceType = this.fqServiceName.getServiceType();
    try {
      // Waiting for the lock is bounded by startupTimeoutMillis; the finally block releases it on
      // every exit path.
      configStore.acquireServiceLock(folderName, serviceName, serviceType, startupTimeoutMillis);
      Service service = configStore.getService(folderName, serviceName, serviceType);
      // Used as a limit in seconds for CallableUtil.execute over all deployers.
      long maxStartupTime = service.getMaxStartupTime();
      if (this.oldName != null) service.setOldName(this.oldName);
      ConfigFactoryProcessor cfp = ConfigFactoryProcessor.getInstance();
      cfp.beforeStart(folderName, service);
      List deployers = new ArrayList();
      for (ServerMachine machine : this.machines) {
        deployers.add(new ServiceDeployer(this.fqServiceName, machine, true));
      }
      List futures = CallableUtil.execute(deployers, maxStartupTime, TimeUnit.SECONDS);
      ArrayList startupReports = new ArrayList();
      // Futures line up by index with deployers; only cancellation is tolerated here, and any
      // other exception from get() goes to the outer catch.
      for (int i = 0; i < deployers.size(); i++) {
        try {
          Future currentFuture = (Future)futures.get(i);
          currentFuture.get();
        } catch (CancellationException cex) {
          // a cancelled deployment still has its reports collected below
        }
        ServiceDeployer deployer = (ServiceDeployer)deployers.get(i);
        startupReports.addAll(deployer.getReports());
        // Reports are copied out before the deployer is cleaned up.
        deployer.cleanUp();
      }

      this.startupResult = new ServiceStartupResult(this.fqServiceName, (ServiceStartupReport[])startupReports.toArray(new ServiceStartupReport[0]));
      // The combined state is taken from all machines' reports together.
      ServiceStartupState startupState = this.startupResult.getState(null);
      // A state that is neither started variant returns without saving any state change; the lock
      // is still released.
      if ((startupState != ServiceStartupState.STARTED) && (startupState != ServiceStartupState.STARTED_WITH_ERRORS)) {
        return null;
      }

      // STARTED is saved before onStart; if onStart fails, the state is saved again as STOPPED.
      service.setConfiguredState(State.STARTED);
      configStore.putService(folderName, service);
      try
      {
        ConfigFactoryProcessor.getInstance().onStart(folderName, service);
      } catch (Exception ex) {
        // A description from an AutomationException nested anywhere in the cause chain is
        // preferred over the outer message.
        Throwable cause = ExceptionUtil.getContained(ex, AutomationException.class);
        if (cause != null)
          this.startupResult = new ServiceStartupResult(this.fqServiceName, ServiceStartupState.FAILED, ((AutomationException)cause).getDescription());
        else {
          this.startupResult = new ServiceStartupResult(this.fqServiceName, ServiceStartupState.FAILED, ex.getMessage());
        }
        service.setConfiguredState(State.STOPPED);
        configStore.putService(folderName, service);
        // The result is now FAILED, so cleanUp undeploys from all machines; call() then returns
        // normally rather than throwing.
        cleanUp();
      }
    }
    catch (Exception e) {
      // An interrupt skips cleanUp, marks the result TIMEOUT and rethrows the interrupted
      // exception.
      if (ExceptionUtil.isInterruptedException(e)) {
        this.startupResult = new ServiceStartupResult(this.fqServiceName, ServiceStartupState.TIMEOUT, messages[2]);
        throw ExceptionUtil.getInterruptedException(e);
      }
      // At this point the result is still the constructor's TIMEOUT or a non-started state, so
      // cleanUp undeploys.
      cleanUp();
      this.logger.debug(messages[1]);
      throw new AdminException(ExceptionUtil.getActualCause(e));
    }
    finally {
      configStore.releaseServiceLock(folderName, serviceName, serviceType);
    }

    return null;
  }

  public void cleanUp() throws Exception
  {
    if (this.startupResult == null) return;
    // Undeploys from this.machines unless the result is STARTED or STARTED_WITH_ERRORS; for
    // example, the default TIMEOUT result triggers an undeploy.
    if ((this.startupResult.getState(null) != ServiceStartupState.STARTED) && (this.startupResult.getState(null) != ServiceStartupState.STARTED_WITH_ERRORS))
    {
      ServiceUndeployer undeployer = new ServiceUndeployer(this.fqServiceName);
      undeployer.undeployService(this.machines, false);
    }
  }

  private ServerMachine[] resolveMachines(FQServiceName fqsn) throws Exception {
    ConfigStore configStore = ConfigStoreFactory.getConfigStore();
    Service service = configStore.getService(fqsn.getFolderName(), fqsn.getServiceName(), fqsn.getServiceType());
    String clusterName = service.getClusterName();
    // A null or empty cluster name means the service is not assigned to a cluster.
    if ((clusterName == null) || (clusterName.equals("")))
    {
      String message = AgsadminLogCode.UNASSIGNED_SERVICE.params(fqsn.getFQSN()).message();
      throw new AdminException(message);
    }

    String[] machineNames = configStore.getCluster(clusterName).getMachines();
    // A cluster with zero machines is rejected.
    if (machineNames.length <= 0) {
      String message = AgsadminLogCode.EMPTY_CLUSTER.params(clusterName).message();
      throw new AdminException(message);
    }
    ServerMachineManager serverMachineManager = SiteManager.getInstance().getServerMachineManager();
    ArrayList machineList = new ArrayList();
    // Keeps the cluster's machine order, adding each manager lookup result unchanged.
    for (String machineName : machineNames) {
      ServerMachine serverMachine = serverMachineManager.getServerMachine(machineName);
      machineList.add(serverMachine);
    }
    return (ServerMachine[])machineList.toArray(new ServerMachine[0]);
  }
}
