package com.esri.arcgis.discovery.admin.logs;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.util.AGSIPUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ErrorReportsCounterTest {

    @TempDir
    static Path home;

    @Test
    void countsTheErrorReportsOfThisMachineOrTellsWhyNot() throws Exception {
        System.setProperty("AGSSERVER", home.toString());
        File dir = new File(LogManager.getLogHomeDir(), "errorreports");
        ErrorReportsCounter failed = new LogManager().countErrorReportsLocal();
        assertEquals(AGSIPUtil.getFQLocalHost(), failed.getMachineName());
        assertEquals(-1, failed.getCount());
        assertEquals(AgsadminLogCode.ERROR_REPORTS_DIR_NOT_READABLE.params(dir.getPath()).message(), failed.getMessages());

        assertTrue(dir.mkdirs() && new File(dir, "report1.dmp").createNewFile() && new File(dir, "report2.dmp").createNewFile());
        ErrorReportsCounter counted = new LogManager().countErrorReportsLocal();
        assertEquals(2, counted.getCount());
    }

    @Test
    void combinesPerMachineCountsAndKeepsFailuresApart() throws Exception {
        ErrorReportsCounter failed = new ErrorReportsCounter("M2", "log folder not readable");
        JSONObject combined = ErrorReportsCounter.combinedResult(List.of(
            new ErrorReportsCounter("M1", 3), failed, new ErrorReportsCounter("M3", 4)));
        assertEquals(7, combined.getLong(ErrorReportsCounter.TAG_REPORT_COUNT));
        JSONArray machines = combined.getJSONArray(ErrorReportsCounter.TAG_MACHINES);
        assertEquals(3, machines.length());
        ErrorReportsCounter read = new ErrorReportsCounter(machines.getJSONObject(1));
        assertEquals("M2", read.getMachineName());
        assertEquals(-1, read.getCount());
        assertEquals("log folder not readable", read.getMessages());
        assertFalse(machines.getJSONObject(0).has(ErrorReportsCounter.TAG_MESSAGES));

        assertNull(ErrorReportsCounter.combinedResult(List.of()));
        assertEquals("M2", ErrorReportsCounter.combinedResult(List.of(failed)).getString(ErrorReportsCounter.TAG_MACHINE_NAME));
        assertEquals(-1, ErrorReportsCounter.getTotalCounter(List.of(failed, failed)));
    }
}
