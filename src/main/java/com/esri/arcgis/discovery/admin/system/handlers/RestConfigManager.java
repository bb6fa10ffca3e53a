package com.esri.arcgis.discovery.admin.system.handlers;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Clears the caches of the REST handlers that serve the site's services on each machine, at the machine's
 * admin URL with <code>/admin</code> turned into <code>/rest/clearCache</code>. As with the SOAP handlers, a
 * machine that cannot be reached is flagged for synchronization.
 */
public class RestConfigManager {
    /**
     * Passed to CallableUtil.execute as the time limit for the whole batch of clear-cache calls.
     */
    private static final long timeoutSeconds = 180;

    /** Clears the REST handler caches on every machine of the site; failures are logged, not thrown. */
    public static void reinitializeRest() throws Exception {
        try {
            ServerMachineManager serverMachineManager = SiteManager.getInstance().getServerMachineManager();
            // One token is made and shared by every machine's request.
            String adminToken = AdminTokenUtil.generateAdminToken(serverMachineManager.getConfigStore());
            List<Callable<Void>> clearCacheTasks = new ArrayList<Callable<Void>>();
            for (ServerMachine serverMachine : serverMachineManager.getAllServerMachines()) {
                // Null parameters clear the whole cache on each machine.
                clearCacheTasks.add(new SoapConfigManager.ClearCacheTask(getRestCacheUrl(serverMachine), null, adminToken));
            }
            // A site with no machines skips the executor entirely.
            if (!clearCacheTasks.isEmpty()) {
                for (Future<Void> future : CallableUtil.execute(clearCacheTasks, timeoutSeconds, TimeUnit.SECONDS)) {
                    // The first failing future ends this loop and the method, so later results are
                    // not waited for and the whole run is logged as one warning.
                    future.get();
                }
            }
        } catch (Exception e) {
            LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir())
                    .log(Level.WARNING, AgsadminLogCode.FAILED_TO_REINITIALIZE_REST_HANDLER, e);
        }
    }

    /**
     * Clears the REST handler cache of a machine: of one service, or of all when the names are null.
     */
    public static void clearRestCache(String folderName, String serviceName, String serviceType, ServerMachine serverMachine)
            throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        String[][] names = {{"folderName", folderName}, {"serviceName", serviceName}, {"type", serviceType}};
        for (String[] name : names) {
            if (name[1] != null) {
                params.put(name[0], name[1]);
            }
        }
        // A fresh token is made for each call.
        String adminToken = AdminTokenUtil.generateAdminToken(SiteManager.getInstance().getConfigStore());
        new SoapConfigManager.ClearCacheTask(getRestCacheUrl(serverMachine), params, adminToken).call();
    }

    /**
     * Clears the REST handler cache of this machine.
     * @param machineName the machine's name in the site; null for {@link AGSIPUtil#getFQLocalHost()}
     */
    public static void clearLocalRestCache(String folderName, String serviceName, String serviceType, String machineName)
            throws Exception {
        String localName = machineName == null ? AGSIPUtil.getFQLocalHost() : machineName;
        clearRestCache(folderName, serviceName, serviceType, SiteManager.getInstance().getConfigStore().getServerMachine(localName));
    }

    private static String getRestCacheUrl(ServerMachine serverMachine) {
        return serverMachine.getAdminURL().replace("/admin", "/rest/clearCache");
    }
}
