package com.esri.arcgis.discovery.admin.system;

import org.json.JSONObject;

/**
 * The site's system properties: a JSON object of named settings that override the administrator's
 * defaults site-wide (e.g. the allowed file extensions of uploads).
 */
public class SystemProperties extends JSONObject {

    /**
     * No properties.
     */
    public SystemProperties() {
    }

    /**
     * @param json the properties as the text of a JSON object
     */
    public SystemProperties(String json) {
        super(json);
    }
}
