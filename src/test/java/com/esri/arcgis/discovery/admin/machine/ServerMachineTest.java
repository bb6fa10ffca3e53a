/*
 * Checks that copying a server machine keeps its name, admin URL, synchronize flag and configured
 * state, and that reading JSON takes the state from a string and treats a missing synchronize key
 * as false.
 */
package com.esri.arcgis.discovery.admin.machine;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.State;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ServerMachineTest {

    @Test
    void jsonRoundTripKeepsNameUrlAndFlagAndReadsOptionalState() {
        ServerMachine machine = new ServerMachine("HOST1.EXAMPLE.COM");
        machine.setAdminURL("http://host1.example.com:6080/arcgis/admin");
        machine.setSynchronize(true);
        machine.setConfiguredState(State.STARTED);

        // The copy keeps every field set above, and a machine with no admin URL copies as null.
        ServerMachine copy = machine.copy();
        assertEquals("HOST1.EXAMPLE.COM", copy.getMachineName());
        assertEquals(machine.getAdminURL(), copy.getAdminURL());
        assertTrue(copy.shouldSynchronize());
        assertEquals(State.STARTED, copy.getConfiguredState());
        assertNull(new ServerMachine("HOST2.EXAMPLE.COM").copy().getAdminURL());

        JSONObject json = ServerMachine.toJSON(machine);
        // The state is rewritten as a string and the synchronize key is dropped, so fromJSONString
        // must parse the state and default the flag to false.
        json.put(ServerMachine.CONFIGURED_STATE, "STARTED").remove(ServerMachine.SYNCHRONIZE);
        ServerMachine read = ServerMachine.fromJSONString(json.toString());
        assertEquals(State.STARTED, read.getConfiguredState());
        assertFalse(read.shouldSynchronize());
    }
}
