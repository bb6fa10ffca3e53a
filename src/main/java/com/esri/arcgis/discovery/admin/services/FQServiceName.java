package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import org.json.JSONObject;

/**
 * The full name of a service: folder ("" or null at the root), name and type.
 */
public class FQServiceName {
   private final String folderName;
   private final String serviceName;
   private final String serviceType;

   /** The name of a service in a folder. */
   public FQServiceName(String folderName, String serviceName, String serviceType) {
      this.folderName = folderName;
      this.serviceName = serviceName;
      this.serviceType = serviceType;
   }

   /** @return the folder's name */
   public String getFolderName() {
      return folderName;
   }

   /** @return the service's name */
   public String getServiceName() {
      return serviceName;
   }

   /** @return the service's type */
   public String getServiceType() {
      return serviceType;
   }

   /** @return <code>folder/name.type</code>, or <code>name.type</code> at the root */
   public String getFQSN() {
      return ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType);
   }

   @Override
   public String toString() {
      return getFQSN();
   }

   /** @return the name as JSON */
   public static JSONObject toJSON(FQServiceName fqsn) {
      // A null folder is written as "" so the key is always there for fromJSONString; org.json's
      // put drops a key whose value is null, so a null name or type is left out.
      return new JSONObject().put("folderName", fqsn.folderName == null ? "" : fqsn.folderName)
            .put("serviceName", fqsn.serviceName).put("type", fqsn.serviceType);
   }

   /** @return the name read from its JSON */
   public static FQServiceName fromJSONString(String json) {
      JSONObject o = new JSONObject(json);
      // optString gives "" for a missing folder, so a name read back at the root has folder "",
      // never null. A missing serviceName or type makes getString throw JSONException.
      return new FQServiceName(o.optString("folderName"), o.getString("serviceName"), o.getString("type"));
   }
}
