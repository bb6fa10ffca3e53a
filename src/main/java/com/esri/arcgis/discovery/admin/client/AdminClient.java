/*
 * Each public method is a thin wrapper around the private call method, which sends an operation
 * name, an expected result type and the arguments. The call method turns the arguments into a JSON
 * array, posts it with the token, checks the answer and converts the result. Several wrappers post
 * under a remote operation name that differs from their own name, and one adds an argument of its
 * own. The two fields are final and set once, so a client's state never changes after
 * construction, and calls need no particular order.
 */
package com.esri.arcgis.discovery.admin.client;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.system.License;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.util.JSONUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls the administrator of a machine of the site at its admin URL, with the admin token. Each
 * <code>...Local</code> method asks that machine to run its own local operation of that name on itself.
 * <p>
 * A call is a form POST to <code>&lt;adminURL&gt;/local/&lt;operation&gt;</code> with the parameters
 * <code>token</code> and <code>arguments</code>, a JSON array of the arguments in the form of
 * {@link JSONUtil#toJSONValue(Object)}. The machine answers <code>{"result": ...}</code>, the operation's result in
 * the same form, or an error that {@link HttpUtil#assertResponseSuccess(JSONObject, String)} raises.
 */
public class AdminClient {

    /**
     * Joined between the admin URL and the operation name, giving <adminURL>/local/<operation>, so
     * the admin URL must not end in a slash.
     */
    private static final String LOCAL_OPERATIONS = "/local/";
    private static final String TOKEN = "token";
    private static final String ARGUMENTS = "arguments";
    private static final String RESULT = "result";

    /**
     * Both fields are fixed at construction, and the same token goes with every call this client
     * makes.
     */
    private final String adminURL;
    private final String token;

    public AdminClient(String adminURL, String token) {
        this.adminURL = adminURL;
        this.token = token;
    }

    /**
     * A null result type makes call check the answer for errors but never read its result.
     */
    public void applyClusterProtocolLocal(Cluster cluster) throws AdminClientException {
        call("applyClusterProtocolLocal", null, cluster);
    }

    public JSONObject validateItems(List<DataItem> dataItems) throws AdminClientException {
        return (JSONObject) call("validateItems", JSONObject.class, dataItems);
    }

    public void editServerMachineLocal(ServerMachine serverMachine, ServerMachineConfig config) throws AdminClientException {
        call("editServerMachineLocal", null, serverMachine, config);
    }

    public void renameServerMachineLocal(String currentName, String newName) throws AdminClientException {
        call("renameServerMachineLocal", null, currentName, newName);
    }

    /**
     * The remote operation is named unregisterServerMachineLocal, not after this method.
     */
    public void unregisterMachineLocal() throws AdminClientException {
        call("unregisterServerMachineLocal", null);
    }

    /**
     * The arguments array holds the single flag, so the remote operation receives exactly one
     * argument.
     */
    public void startServerMachineLocal(boolean startServices) throws AdminClientException {
        call("startServerMachineLocal", null, startServices);
    }

    public void stopServerMachineLocal(boolean stopServices) throws AdminClientException {
        call("stopServerMachineLocal", null, stopServices);
    }

    public ServerMachineConfig getServerMachineConfigLocal() throws AdminClientException {
        return (ServerMachineConfig) call("getServerMachineConfigLocal", ServerMachineConfig.class);
    }

    public void assertJoinedToSiteLocal() throws AdminClientException {
        call("assertJoinedToSiteLocal", null);
    }

    public License queryLicensesLocal() throws AdminClientException {
        return (License) call("queryLicensesLocal", License.class);
    }

    public void updateConfigStoreConnLocal(ConfigStoreConnection connection) throws AdminClientException {
        call("updateConfigStoreConnLocal", null, connection);
    }

    public void registerExtensionLocal(String extensionFileName) throws AdminClientException {
        call("registerExtensionLocal", null, extensionFileName);
    }

    /**
     * Platform service operations post under the generic names getServiceStatusByIdLocal,
     * startServiceLocal and stopServiceLocal, with the id as the only argument, and read the
     * result as a State.
     */
    public State getPlatformServiceStatusLocal(String id) throws AdminClientException {
        return (State) call("getServiceStatusByIdLocal", State.class, id);
    }

    public State startPlatformServiceLocal(String id) throws AdminClientException {
        return (State) call("startServiceLocal", State.class, id);
    }

    public State stopPlatformServiceLocal(String id) throws AdminClientException {
        return (State) call("stopServiceLocal", State.class, id);
    }

    public void synchronizeWithSiteLocal() throws AdminClientException {
        call("synchronizeWithSiteLocal", null);
    }

    /**
     * The remote operation posted is autodeployServicesToDefaultCluster.
     */
    public void refreshAutodeployedServicesLocal() throws AdminClientException {
        call("autodeployServicesToDefaultCluster", null);
    }

    /**
     * A fixed true is added as a second argument, so the remote operation always gets the list
     * followed by true.
     */
    public void deployServicesLocal(List<FQServiceName> services) throws AdminClientException {
        call("deployServicesLocal", null, services, true);
    }

    public void undeployServicesLocal(List<FQServiceName> services) throws AdminClientException {
        call("undeployServicesLocal", null, services);
    }

    public JSONObject countErrorReportsLocal() throws AdminClientException {
        return (JSONObject) call("countErrorReportsLocal", JSONObject.class);
    }

    /**
     * The remote operation posted is updateStatConfigLocal.
     */
    public void updateStatsLocal(StatConfig statConfig) throws AdminClientException {
        call("updateStatConfigLocal", null, statConfig);
    }

    // Posts the operation and its arguments; returns the result read as the given type (null: none)
    private Object call(String operation, Type resultType, Object... args) throws AdminClientException {
        try {
            // Arguments keep the order they were passed in; with none, the posted array is empty
            // ([]).
            JSONArray arguments = new JSONArray();
            for (Object arg : args) {
                arguments.put(JSONUtil.toJSONValue(arg));
            }
            Map<String, String> params = new HashMap<String, String>();
            params.put(TOKEN, token);
            // The array is sent as its string form, one form parameter beside the token.
            params.put(ARGUMENTS, arguments.toString());
            String url = adminURL + LOCAL_OPERATIONS + operation;
            JSONObject response = HttpUtil.postPropsToURL(url, params, null, null);
            HttpUtil.assertResponseSuccess(response, url);
            // The result entry is converted only when a result type is given; otherwise it is
            // dropped even if the answer holds one.
            return resultType == null ? null : JSONUtil.fromJSONValue(response.opt(RESULT), resultType);
        } catch (Exception e) {
            // Every failure is wrapped into one exception type for callers: the POST, the error
            // check and the result conversion alike.
            throw new AdminClientException(e);
        }
    }
}
