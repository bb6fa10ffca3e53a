/*
 * Records how a long-running service start went across a cluster, rolling per-instance startup
 * reports up into one state per machine and one overall state, which can be rendered as JSON or
 * serialised. The report-based constructor looks up the service and its cluster in the config
 * store, counts each machine's reports against the service's minimum instances per node, then
 * counts the machine states against the cluster's machine count, using the same StateCounter rules
 * both times. The error constructor skips all of this and just records a given state and message.
 * writeExternal and readExternal must keep the same field order, and both carry the service name
 * and each report as JSON text.
 */
package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServiceStartupResult implements Externalizable {

    private FQServiceName fqServiceName = null;
    private ServiceStartupState overallState = ServiceStartupState.UNKNOWN;
    private String errorMessage = "";
    /**
     * Holds every report for every machine; getReports filters it by machine name on demand.
     */
    private ServiceStartupReport[] reports = null;
    /**
     * Keyed by the cluster's machine names as the config store returns them. It stays empty when
     * the error constructor is used, and then both toJSON and writeExternal leave out all
     * per-machine data.
     */
    private Map<String, ServiceStartupState> machineStates = new HashMap<>();

    public static final String SERVICE = "service";
    public static final String MESSAGE = "message";
    public static final String STATE = "state";
    public static final String MACHINE = "machine";
    public static final String REPORTS = "reports";
    public static final String MACHINES = "machines";

    /**
     * Lookup table read by fixed index in toJSON, so the order of its entries must not change.
     */
    private static final String[] STRINGS;

    static {
        // encoded string table, decoded once at class initialisation
        String[] encoded = {"0\010?kK3\014/", "/\014,lP)\032", ".\035=wG", ".\014.uK>\014", ".\035=wG", "0\010?kK3\014", "0\014/pC:\014"};
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                // Each character is XORed with one of five keys chosen by its position modulo 5,
                // so the key sequence repeats every five characters.
                switch (j % 5) {
                    case 0:
                        mask = 93;
                        break;
                    case 1:
                        mask = 105;
                        break;
                    case 2:
                        mask = 92;
                        break;
                    case 3:
                        mask = 3;
                        break;
                    default:
                        mask = 34;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            STRINGS[i] = new String(chars).intern();
        }
    }

    /**
     * Externalizable needs a public no-argument constructor to rebuild the object before
     * readExternal fills it in.
     */
    @SuppressWarnings("unused")
    public ServiceStartupResult() {}

    public ServiceStartupResult(FQServiceName fqsn, ServiceStartupReport[] reports) throws Exception {
        this.fqServiceName = fqsn;
        this.reports = reports;
        // Must run after both fields above are set, because computeState reads the service name
        // and filters the reports array.
        this.overallState = computeState();
    }

    public ServiceStartupResult(FQServiceName fqsn, ServiceStartupState state, String errMsg) {
        this.fqServiceName = fqsn;
        this.overallState = state;
        this.errorMessage = errMsg;
    }

    public JSONObject toJSON() throws Exception {
        JSONObject json = new JSONObject();
        json.put(STRINGS[3], this.fqServiceName.getFQSN());
        json.put(STRINGS[4], String.valueOf(this.overallState));
        json.put(STRINGS[6], this.errorMessage);
        // The per-machine array is only emitted when states were computed or deserialised, so
        // results built from an error message carry just the three top-level keys.
        if (machineStates.size() > 0) {
            JSONArray machines = new JSONArray();
            for (String machine : machineStates.keySet()) {
                JSONArray reports = new JSONArray();
                // Reports come from the case-insensitive filter in getReports. Any report whose
                // machine is not a cluster key is left out of this output.
                for (ServiceStartupReport report : getReports(machine))
                    reports.put(report.toJSONEx(false));
                JSONObject json1 = new JSONObject();
                json1.put(STRINGS[5], machine);
                json1.put(STRINGS[2], machineStates.get(machine));
                json1.put(STRINGS[1], reports);
                machines.put(json1);
            }
            json.put(STRINGS[0], machines);
        }
        return json;
    }

    @SuppressWarnings("unused")
    public void fromJSON(JSONObject jsonObj) throws Exception {}

    @SuppressWarnings("unused")
    public FQServiceName getFQServiceName() throws AdminException {
        return this.fqServiceName;
    }

    @SuppressWarnings("unused")
    public String[] getMachineNames() {
        // Order follows HashMap iteration and is not fixed between calls.
        Set<String> machines = machineStates.keySet();
        return machines.toArray(new String[0]);
    }

    @SuppressWarnings("unused")
    public ServiceStartupReport[] getReports(String machineName) throws AdminException {
        try {
            // A null name returns the whole shared array itself rather than a filtered copy.
            if (machineName == null)
                return this.reports;
            else {
                ArrayList reportList = new ArrayList();
                for (ServiceStartupReport report : this.reports) {
                    // Matching ignores case, unlike the exact-key lookup that getState does on
                    // machineStates.
                    if (report.getMachineName().equalsIgnoreCase(machineName))
                        reportList.add(report);
                }
                return (ServiceStartupReport[]) reportList.toArray(new ServiceStartupReport[0]);
            }
        } catch (Exception e) {
            // Any exception raised while filtering is rethrown wrapped in AdminException.
            throw new AdminException(e);
        }
    }

    @SuppressWarnings("unused")
    public ServiceStartupState getState(String machineName) throws AdminException {
        // Both null and empty names select the overall state.
        if (machineName == null || machineName.length() == 0)
            return this.overallState;
        else {
            // The lookup is case-sensitive, so a name must match the cluster's spelling exactly,
            // or the method throws.
            if (this.machineStates.containsKey(machineName))
                return this.machineStates.get(machineName);
            else throw new AdminException(AgsadminLogCode.MACHINE_NAME_INCORRECT.params(machineName).message());
        }
    }

    @SuppressWarnings("unused")
    public String getErrorMessage() {
        return this.errorMessage;
    }


    /**
     * Computes overall state of long-running service start based on individual machine states
     *
     * @return            computed overall state
     */
    private ServiceStartupState computeState() throws Exception {
        // fetch necessary information from service info stored locally
        ConfigStore store = ConfigStoreFactory.getConfigStore();
        // Reads the locally stored service definition to learn how many instances each machine
        // should run and which cluster hosts it.
        Service svcInfo = store.getService(this.fqServiceName.getFolderName(), this.fqServiceName.getServiceName(), this.fqServiceName.getServiceType());
        int instancesPerMachine = svcInfo.getMinInstancesPerNode();
        String clusterName = svcInfo.getClusterName();
        String[] machines = store.getCluster(clusterName).getMachines();
        // obtain startup state individually for each machine
        for (String machine : machines) {
            // Must fill machineStates before the overall count below runs, because that count
            // iterates this map.
            ServiceStartupState state = computeMachineState(machine, instancesPerMachine);
            this.machineStates.put(machine, state);
        }
        // Now apply rules for computing overall state from individual states:
        // STARTED if all machines report STARTED; otherwise
        // FAILED if all machines report FAILED; otherwise
        // TIMEOUT if all machines report TIMEOUT; otherwise
        // STARTED_WITH_ERRORS if at least one machine reports STARTED or STARTED_WITH_ERRORS; otherwise
        // FAILED if at least one machine reports FAILED; otherwise
        // UNKNOWN
        StateCounter counter = new StateCounter(machines.length);
        for (ServiceStartupState machineState : this.machineStates.values())
            counter.add(machineState);
        return counter.calculate();
    }

    /**
     * Computes state from individual server instance starts
     *
     * @param   machine             name of machine
     * @param   instancesPerMachine expected number of instances per machine
     * @return  computed machine state
     */
    private ServiceStartupState computeMachineState(String machine, int instancesPerMachine) throws Exception {
        ServiceStartupReport[] reports = getReports(machine);
        // The expected total is the minimum instance count, not the number of reports. For
        // example, with a minimum of 2 and a single STARTED report, startedCount 1 is not 2, so
        // the result is STARTED_WITH_ERRORS. If the minimum is 0 and there are no reports, 0
        // equals 0 and the result is STARTED.
        StateCounter counter = new StateCounter(instancesPerMachine);
        for (ServiceStartupReport report : reports)
            counter.add(report.getState());
        return counter.calculate();
    }

    /**
     * Tallies states against an expected total and reduces them to a single state. It is used for
     * both the per-machine and the overall roll-up.
     */
    private class StateCounter {

        private int failedCount = 0;
        private int startedCount = 0;
        private int startedWithErrorsCount = 0;
        private int timeoutCount = 0;
        private int canceledCount = 0;
        private int totalCount = 0;

        public StateCounter(int totalCount) {
            this.totalCount = totalCount;
        }

        /**
         * CANCELED is counted here, but calculate never reads that count, so a CANCELED entry only
         * keeps the other counts short of the total. Any state not listed is ignored.
         */
        public void add(ServiceStartupState state) {
            if (state == ServiceStartupState.STARTED_WITH_ERRORS)
                this.startedWithErrorsCount++;
            if (state == ServiceStartupState.FAILED)
                this.failedCount++;
            if (state == ServiceStartupState.STARTED)
                this.startedCount++;
            if (state == ServiceStartupState.TIMEOUT)
                this.timeoutCount++;
            if (state == ServiceStartupState.CANCELED)
                this.canceledCount++;
        }

        public ServiceStartupState calculate() {
            // The unanimous checks come first and compare against the expected total. For example,
            // with 3 machines reporting STARTED, STARTED and FAILED, none of the counts reach 3,
            // but startedCount is above 0, so the result is STARTED_WITH_ERRORS.
            if (this.startedCount == this.totalCount)
                return ServiceStartupState.STARTED;
            else if (this.failedCount == this.totalCount)
                return ServiceStartupState.FAILED;
            else if (this.timeoutCount == this.totalCount)
                return ServiceStartupState.TIMEOUT;
            else {
                if (this.startedCount > 0 || this.startedWithErrorsCount > 0)
                    return ServiceStartupState.STARTED_WITH_ERRORS;
                else {
                    // Only reached when nothing started. If at least one entry failed, the result
                    // is FAILED. Otherwise, for example with all entries TIMEOUT but fewer than
                    // the total, or all CANCELED, the result is UNKNOWN.
                    if (this.failedCount > 0 && this.startedCount == 0 && this.startedWithErrorsCount == 0)
                        return ServiceStartupState.FAILED;
                    else
                        return ServiceStartupState.UNKNOWN;
                }
            }
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        try {
            String svcName = (String) in.readObject();
            // The service name travels as JSON text, matching what writeExternal writes.
            this.fqServiceName = FQServiceName.fromJSONString(svcName);
            this.overallState = (ServiceStartupState) in.readObject();
            this.errorMessage = (String) in.readObject();
            List tmpReports = new ArrayList();
            int noOfMachines = in.readInt();
            // With a count of zero, machineStates keeps its initial empty map and reports stays
            // null.
            if (noOfMachines > 0) {
                this.machineStates = new HashMap<>();
                for (int i = 0; i < noOfMachines; i++) {
                    String machine = (String) in.readObject();
                    ServiceStartupState state = (ServiceStartupState)in.readObject();
                    this.machineStates.put(machine, state);
                    int noOfReports = in.readInt();
                    for (int j = 0; j < noOfReports; j++) {
                        // Each report is rebuilt from its JSON text with the service name and the
                        // machine it was written under.
                        ServiceStartupReport report = new ServiceStartupReport(fqServiceName, machine);
                        JSONObject jsonReport = new JSONObject((String) in.readObject());
                        report.fromJSON(jsonReport);
                        tmpReports.add(report);
                    }
                }
            }
            try {
                if (noOfMachines > 0)
                    this.reports = (ServiceStartupReport[]) tmpReports.toArray(new ServiceStartupReport[0]);
            } catch (Exception e) {
                throw e;
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        try {
            out.writeObject(FQServiceName.toJSON(this.fqServiceName).toString());
            out.writeObject(this.overallState);
            out.writeObject(this.errorMessage);
            // The machine count is written even when it is zero, because readExternal always reads
            // it.
            out.writeInt(this.machineStates.size());
            if (machineStates.size() > 0) {
                for (String machine : machineStates.keySet()) {
                    out.writeObject(machine);
                    out.writeObject(machineStates.get(machine));
                    // Only the reports matching a machine key are written, so reports under names
                    // outside the cluster are lost on serialisation.
                    ServiceStartupReport[] reports = getReports(machine);
                    out.writeInt(reports.length);
                    for (ServiceStartupReport report : reports)
                        out.writeObject(report.toJSON().toString());
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override public String toString() {
        String str = "";
        // Falls back to the error message only when there is no reports array. The output always
        // ends with a newline, so if both are null the result is just a newline.
        if (this.reports != null) {
            for (ServiceStartupReport report : this.reports)
                str += report.toString();
        } else if (this.errorMessage != null)
            str = this.errorMessage;
        return str + "\n";
    }
}
