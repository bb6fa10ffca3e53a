/*
 * Computes startup states from hand-made reports against a store holding a three-machine cluster
 * (M1 to M3) and one service needing 2 instances per node. It checks the per-machine and overall
 * rules, and that a result survives JSON and Java serialization. The reports are never written to
 * the store; the store only supplies the cluster and service the result is judged against.
 */
package com.esri.arcgis.discovery.admin.services.startup;

import static com.esri.arcgis.discovery.admin.services.startup.ServiceStartupState.*;
import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServiceStartupResultTest {

    static final FQServiceName FQSN = new FQServiceName("maps", "Roads", "MapServer");

    @BeforeAll
    static void siteWithThreeMachineCluster() throws Exception {
        // A fresh temporary AGSSERVER home gives each run an empty default file store.
        System.setProperty("AGSSERVER", Files.createTempDirectory("agshome").toString());
        ConfigStoreFactory.createDefaultConnection();
        ConfigStore store = ConfigStoreFactory.getConfigStore();
        Cluster cluster = new Cluster("default");
        for (String m : new String[] {"M1", "M2", "M3"}) cluster.addMachine(m);
        store.putCluster(cluster);
        Service service = new Service("Roads", "MapServer");
        service.setClusterName("default");
        // The minimum of 2 per node is why the helper calls below pass two reports per machine.
        service.setMinInstancesPerNode(2);
        store.putService("maps", service);
    }

    /** Reports given as machine name, state, machine name, state... */
    private static ServiceStartupResult result(Object... machineStates) throws Exception {
        // Arguments are read in pairs, so an odd count would index past the end of the array.
        List<ServiceStartupReport> reports = new ArrayList<>();
        for (int i = 0; i < machineStates.length; i += 2) {
            ServiceStartupReport r = new ServiceStartupReport(FQSN, (String) machineStates[i]);
            r.putState((ServiceStartupState) machineStates[i + 1]);
            // The message records the pair's array index (0, 2, 4...), not the machine.
            r.putMessage("instance " + i);
            reports.add(r);
        }
        return new ServiceStartupResult(FQSN, reports.toArray(new ServiceStartupReport[0]));
    }

    @Test
    void reportJsonRoundTripNeedsState() throws Exception {
        ServiceStartupReport report = new ServiceStartupReport(FQSN, "M1");
        report.putState(STARTED_WITH_ERRORS);
        report.putMessage("layer missing");
        report.putCode(7);
        ServiceStartupReport read = new ServiceStartupReport(FQSN, "M1");
        read.fromJSON(report.toJSON());
        assertEquals(STARTED_WITH_ERRORS, read.getState());
        assertEquals("layer missing", read.getMessage());
        assertEquals(7, read.getCode());
        // toJSONEx(false) leaves out the code, while toJSON carries it, as the round trip shows.
        assertFalse(report.toJSONEx(false).has(ServiceStartupReport.CODE));
        // A report JSON without a state is rejected with AdminException.
        assertThrows(AdminException.class, () -> read.fromJSON(new JSONObject()));
    }

    @Test
    void overallStateFollowsTheMachineRules() throws Exception {
        // For each machine, two STARTED reports give STARTED (M1), one STARTED and one FAILED give
        // STARTED_WITH_ERRORS (M2), and two FAILED give FAILED (M3). That mix across machines is
        // STARTED_WITH_ERRORS overall.
        ServiceStartupResult mixed = result("M1", STARTED, "M1", STARTED, "M2", STARTED, "M2", FAILED, "M3", FAILED, "M3", FAILED);
        assertEquals(STARTED, mixed.getState("M1"));
        assertEquals(STARTED_WITH_ERRORS, mixed.getState("M2"));
        assertEquals(FAILED, mixed.getState("M3"));
        assertEquals(STARTED_WITH_ERRORS, mixed.getState(null));
        // A machine outside the cluster is an error, not UNKNOWN.
        assertThrows(AdminException.class, () -> mixed.getState("M9"));

        // Uniform failures or timeouts carry through to the overall state. FAILED beside CANCELED
        // is FAILED, and a single CANCELED with no other outcome is UNKNOWN.
        assertEquals(FAILED, result("M1", FAILED, "M1", FAILED, "M2", FAILED, "M2", FAILED, "M3", FAILED, "M3", FAILED).getState(null));
        assertEquals(TIMEOUT, result("M1", TIMEOUT, "M1", TIMEOUT, "M2", TIMEOUT, "M2", TIMEOUT, "M3", TIMEOUT, "M3", TIMEOUT).getState(null));
        assertEquals(FAILED, result("M1", FAILED, "M2", CANCELED).getState(null));
        assertEquals(UNKNOWN, result("M1", CANCELED).getState(null));
    }

    @Test
    void resultSurvivesJsonAndExternalization() throws Exception {
        ServiceStartupResult result = result("M1", STARTED, "M1", STARTED, "M2", STARTED, "M2", FAILED);
        JSONObject json = result.toJSON();
        assertEquals(STARTED_WITH_ERRORS.toString(), json.getString(ServiceStartupResult.STATE));
        // The JSON lists three machines, matching the cluster, although reports exist only for M1
        // and M2.
        assertEquals(3, json.getJSONArray(ServiceStartupResult.MACHINES).length());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(result);
        }
        // The ObjectOutputStream is closed before reading so all bytes are flushed.
        ServiceStartupResult read = (ServiceStartupResult) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(FQSN.getFQSN(), read.getFQServiceName().getFQSN());
        assertEquals(STARTED_WITH_ERRORS, read.getState(null));
        assertEquals(STARTED_WITH_ERRORS, read.getState("M2"));
        // M3 had no reports and reads back as UNKNOWN.
        assertEquals(UNKNOWN, read.getState("M3"));
        // Reports keep the order they were given in, so M2's second report is its FAILED one.
        assertEquals(FAILED, read.getReports("M2")[1].getState());
        assertTrue(json.similar(read.toJSON()));
    }
}
