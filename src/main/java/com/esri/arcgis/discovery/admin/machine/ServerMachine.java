/*
 * Holds a server machine's name, admin URL, configured state and synchronize flag, and converts
 * them to and from org.json objects. toJSON writes four keys from the fieldNames table,
 * fromJSONString reads the same keys back with defaults for absent ones, and copy chains the two.
 * abortPortScan is shared mutable state read by ServerMachineConfigurator while allocating ports.
 */
package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.State;
import org.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

/**
 * Name, admin URL, configured state and synchronize flag of a server machine,
 * with conversion to and from JSON.
 */
public class ServerMachine {

    public static final String MACHINES = "machines";
    public static final String MACHINE = "machine";
    public static final String MACHINE_NAME = "machineName";

    public static final String ADMIN_URL = "adminURL";
    public static final String CONFIGURED_STATE = "configuredState";
    public static final String NEW_MACHINE_NAME = "newMachineName";
    public static final String SYNCHRONIZE = "synchronize";

    /**
     * Read at the start of each ServerMachineConfigurator.allocatePorts call; when true, that
     * method tests one candidate port per name and returns after the first allocated name.
     */
    public static boolean abortPortScan = false;

    // encoded names, decoded once at class load
    private static final String[] fieldNames = {
        decode("WH\03021c~9"), decode("EU\03387DC\0332%S"), decode("[M\02636XI;:2S"), decode("UC\033=6QY\007>;eX\024/:"), decode("WH\03021c~9"),
        decode("EU\03387DC\0332%S"), decode("[M\02636XI;:2S"), decode("EU\03387DC\0332%S"), decode("[M\02636XI;:2S")
    };

    /**
     * XORs each character with one of five key values picked by position modulo 5, so the sixth
     * character reuses the first key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 91;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public ServerMachine(String machineName) {
        Args.checkForNull(fieldNames[8], machineName);
        this.machineName = machineName;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    public String getMachineName() {
        return machineName;
    }

    public String getAdminURL() {
        return adminURL;
    }

    public void setAdminURL(String adminURL) {
        this.adminURL = adminURL;
    }

    public State getConfiguredState() {
        return configuredState;
    }

    public void setConfiguredState(State configuredState) {
        this.configuredState = configuredState;
    }

    public boolean shouldSynchronize() {
        return synchronize;
    }

    public void setSynchronize(boolean synchronize) {
        this.synchronize = synchronize;
    }

    public static JSONObject toJSON(ServerMachine machine) {
        Args.checkForNull(new Object[] { machine });
        JSONObject json = new JSONObject();
        json.put(fieldNames[2], machine.getMachineName());
        json.put(fieldNames[0], machine.getAdminURL());
        json.put(fieldNames[1], machine.shouldSynchronize());
        json.put(fieldNames[3], machine.getConfiguredState());
        return json;
    }

    public static ServerMachine fromJSONString(String jsonMachine) {
        Args.checkForNull(new Object[] { jsonMachine });
        JSONObject json = new JSONObject(jsonMachine);
        // getString throws JSONException when the name key is missing, so a document without a
        // name yields no machine.
        String tmp = json.getString(fieldNames[6]);
        ServerMachine machine = new ServerMachine(tmp);
        machine.setAdminURL(json.optString(fieldNames[4], null));
        // A missing key gives an empty string and keeps the STOPPED default; text that names no
        // State constant makes valueOf throw IllegalArgumentException.
        tmp = json.optString(fieldNames[3]);
        if (!tmp.isEmpty()) {
            machine.setConfiguredState(State.valueOf(tmp));
        }
        // Synchronize stays false unless the key exists.
        if (json.has(fieldNames[5])) {
            machine.setSynchronize(json.getBoolean(fieldNames[7]));
        }
        return machine;
    }

    public ServerMachine copy() {
        // The copy holds only what toJSON writes and fromJSONString reads back.
        return fromJSONString(toJSON(this).toString());
    }

    /**
     * These defaults remain for any key fromJSONString finds absent.
     */
    private String machineName = null;
    private String adminURL = null;
    private State configuredState = State.STOPPED;
    private boolean synchronize = false;

}
