package com.esri.arcgis.discovery.admin.logs;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One site is opened for both tests.
 */
class ErrorReportsCounterTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void openSite() throws Exception {
        TestSite.open(home);
    }

    @AfterAll
    static void leaveSite() throws Exception {
        TestSite.close();
    }

    @Test
    void eachMachineCountsItsErrorReportsAndTheSiteCombinesThemWithTheFailures() throws Exception {
        ConfigStore store = SiteManager.getInstance().getConfigStore();
        String machine = TestSite.registerThisMachine();
        // The error reports directory does not exist yet, so the first count for this machine is
        // -1 and carries a message naming the directory.
        File dir = new File(LogManager.getLogHomeDir(), "errorreports");
        JSONObject unreadable = new LogManager().countErrorReports();
        assertEquals(machine, unreadable.getString(ErrorReportsCounter.TAG_MACHINE_NAME));
        assertEquals(-1, unreadable.getLong(ErrorReportsCounter.TAG_REPORT_COUNT));
        assertEquals(AgsadminLogCode.ERROR_REPORTS_DIR_NOT_READABLE.params(dir.getPath()).message(),
            unreadable.getString(ErrorReportsCounter.TAG_MESSAGES));

        // Two report files give this machine a count of 2.
        assertTrue(dir.mkdirs() && new File(dir, "report1.dmp").createNewFile() && new File(dir, "report2.dmp").createNewFile());
        // two more machines as their registration leaves them: one answers at this machine's admin URL, one does not
        String adminURL = store.getServerMachine(machine).getAdminURL();
        // "localhost" answers at this machine's admin URL, so it reports this machine's name and
        // the same 2 reports. "gone" cannot be reached and counts -1 with a message.
        for (String[] other : new String[][] {{"localhost", adminURL}, {"gone", adminURL + "/gone"}}) {
            ServerMachine m = new ServerMachine(other[0]);
            m.setAdminURL(other[1]);
            store.putServerMachine(m);
        }
        JSONObject combined = new LogManager().countErrorReports();
        // The total is 2 + 2 = 4; the -1 from the unreachable machine is not added.
        assertEquals(4, combined.getLong(ErrorReportsCounter.TAG_REPORT_COUNT));
        JSONArray machines = combined.getJSONArray(ErrorReportsCounter.TAG_MACHINES);
        List<String> counts = new ArrayList<String>();
        for (int i = 0; i < machines.length(); i++) {
            ErrorReportsCounter counter = new ErrorReportsCounter(machines.getJSONObject(i));
            counts.add(counter.getMachineName() + " " + counter.getCount() + " " + (counter.getMessages() != null));
        }
        // Machines are listed in no fixed order, so both lists are sorted before comparing.
        List<String> expected = new ArrayList<String>(List.of("gone -1 true", machine + " 2 false", machine + " 2 false"));
        Collections.sort(counts);
        Collections.sort(expected);
        assertEquals(expected, counts);
    }

    @Test
    void noMachineGivesNoResultAndNoCountAMinusOneTotal() throws Exception {
        // An empty list gives no combined result at all.
        assertNull(ErrorReportsCounter.combinedResult(List.of()));
        ErrorReportsCounter failed = new ErrorReportsCounter("M2", "log folder not readable");
        // When no machine could count, the total is -1, not the sum of -1 + -1.
        assertEquals(-1, ErrorReportsCounter.combinedResult(List.of(failed, failed)).getLong(ErrorReportsCounter.TAG_REPORT_COUNT));
    }
}
