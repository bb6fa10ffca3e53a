/*
 * Holds a deployment's name, type and optimized-cluster switch; the switch is read from JSON text
 * and written back out as JSON. Both constructors take name and type from the built-in keys and
 * then parse JSON, and the no-argument one parses a built-in default text.
 */
package com.esri.arcgis.discovery.admin.system;

import org.json.JSONObject;

/**
 * A class that configures various aspects of a deployment.
 */
public class DeploymentConfig {
    
    private static final String[] keys;
    private final String deploymentName;
    private boolean optimizedCluster;
    private final String deploymentType;
    
    /**
     * The false assignment is replaced by loadFromJson, which must succeed for the object to be
     * built.
     */
    public DeploymentConfig(String config)
    {
        deploymentName = keys[0];
        optimizedCluster = false;
        deploymentType = keys[1];
        loadFromJson(config);
    }
    
    public DeploymentConfig()
    {
        deploymentName = keys[3];
        optimizedCluster = false;
        deploymentType = keys[4];
        loadFromJson(keys[5]);
    }
    
    public boolean optimizedClusterEnabled(){
        return optimizedCluster;
    }
    
    public void enableOptimizedCluster() { optimizedCluster = true; }
    
    public void disableOptimizedCluster() { optimizedCluster = false; }
    
    public JSONObject toJSON(){
        JSONObject json = new JSONObject();
        // keys[2] and keys[6] come from the same literal, so the string constructor can read back
        // what toJSON writes; name and type are not written.
        json.put(keys[2], optimizedCluster);
        return json;
    }
    
    private void loadFromJson(String config)
    {
        // org.json throws JSONException on malformed text, and getBoolean throws when the key is
        // missing or not a boolean, so the constructors fail instead of keeping false.
        JSONObject jsonObject = new JSONObject(config);
        optimizedCluster = jsonObject.getBoolean(keys[6]);
    }
    
    static
    {
        String[] lkeys = new String[7];
        // Pairs 0 and 3, and 1 and 4, share literals, so both constructors give the same name and
        // type.
        lkeys[0]=decode("A?\031csI."); //$NON-NLS-1$
        lkeys[1]=decode("V.\036lbD(\033"); //$NON-NLS-1$
        lkeys[2]=decode("V3\021ej@\031\023wuQ?\015OiA?"); //$NON-NLS-1$
        lkeys[3]=decode("A?\031csI."); //$NON-NLS-1$
        lkeys[4]=decode("V.\036lbD(\033"); //$NON-NLS-1$
        lkeys[5]=decode("^x\014khB6\032AjP)\013gth5\033g$\037<\036nu@'"); //$NON-NLS-1$
        lkeys[6]=decode("V3\021ej@\031\023wuQ?\015OiA?"); //$NON-NLS-1$

        keys = lkeys;
    }

    // Reverses the XOR masking of the key literals
    private static String decode(String encoded)
    {
        // Same position-based XOR as the job manager's decoders, with its own masks; for example,
        // index 2 gets mask 127.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0: mask = 37; break;
                case 1: mask = 90; break;
                case 2: mask = 127; break;
                case 3: mask = 2; break;
                default: mask = 6; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
    
}
