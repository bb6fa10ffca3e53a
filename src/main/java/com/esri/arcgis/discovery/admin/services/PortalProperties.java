package com.esri.arcgis.discovery.admin.services;

import org.json.JSONObject;
import org.json.JSONString;

/**
 * The properties of a service that a portal it is shared with keeps: held as the JSON the portal
 * sent, and written as that JSON into a service's summary.
 */
public class PortalProperties implements JSONString {
   private final JSONObject json;

   /** The properties in the given JSON. */
   public PortalProperties(String json) {
      // Parsing here makes bad JSON throw JSONException when the properties are made, not when a
      // summary is written.
      this.json = new JSONObject(json);
   }

   @Override
   public String toJSONString() {
      return json.toString();
   }
}
