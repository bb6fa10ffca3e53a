/*
 * Holds one shared-key string and converts it to and from a one-entry JSON object. The JSON key
 * comes from jsonKeys, which the static block fills once at class load, so toJSON and
 * fromJSONString both depend on that block and read the same key text.
 */
package com.esri.arcgis.discovery.admin.system;

import org.json.JSONObject;

public class WebAdaptorConfig {
    public static final String WEB_ADAPTOR_CONFIG = "webAdaptorConfig";
    public static final String SHARED_KEY = "sharedKey";

    private String sharedKey = null;

    public WebAdaptorConfig(String sharedKey) {
        this.sharedKey = sharedKey;
    }

    public JSONObject toJSON() {
        JSONObject jsonWebAdaptorConfig = new JSONObject();
        // jsonKeys[1] and jsonKeys[0] are decoded from the same literal, so the key written here
        // matches the one fromJSONString reads.
        jsonWebAdaptorConfig.put(jsonKeys[1], sharedKey);
        return jsonWebAdaptorConfig;
    }

    public String getSharedKey() {
        return sharedKey;
    }

    public void setSharedKey(String sharedKey) {
        this.sharedKey = sharedKey;
    }

    /**
     * Created Object of type WebAdaptorConfig from JSON String.
     */
    public static WebAdaptorConfig fromJSONString(String jsonWebAdaptorConfig) {
        JSONObject jsonObject = new JSONObject(jsonWebAdaptorConfig);
        // A missing key makes getString throw JSONException, and input that is not JSON already
        // fails in the JSONObject constructor.
        String sharedKey = jsonObject.getString(jsonKeys[0]);
        return new WebAdaptorConfig(sharedKey);
    }

    /**
     * This is a two-entry table and both entries hold the same text.
     */
    private static final String[] jsonKeys;

    // Decodes the XOR-masked JSON keys
    static {
        String[] decoded = new String[2];
        String[] target = decoded;
        int slot = 0;
        String encoded = "^lSq+IOWz";
        // Step -1 stores slot 0 and runs the same literal again with step 0, which stores slot 1
        // and ends the block.
        int step = -1;
        decode: while (true) {
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int done;
            // A one-char string is masked at once, while a longer one first fails the end check at
            // pos 0, which sets done to 0.
            if (length <= 1) {
                done = 0;
            } else {
                done = 1;
            }
            while (true) {
                if (done == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int mask;
                        // Each char is XORed with one of five keys, picked by its index mod 5.
                        switch (pos % 5) {
                            case 0:
                                mask = 45;
                                break;
                            case 1:
                                mask = 4;
                                break;
                            case 2:
                                mask = 50;
                                break;
                            case 3:
                                mask = 3;
                                break;
                            default:
                                mask = 78;
                                break;
                        }
                        work[at] = (char) (c ^ mask);
                        pos++;
                        // limit is nonzero, so exactly one char is masked per pass, and the outer
                        // loop switches between masking and the end check.
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    done = 1;
                    continue;
                }
                // Once pos reaches the length, the masked buffer becomes an interned string and
                // current decides where it is stored.
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[slot] = value;
                            break decode;
                        default:
                            target[slot] = value;
                            target = decoded;
                            slot = 1;
                            encoded = "^lSq+IOWz";
                            step = 0;
                            continue decode;
                    }
                }
                done = 0;
            }
        }
        jsonKeys = decoded;
    }
}
