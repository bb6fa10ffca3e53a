package com.esri.arcgis.discovery.admin.services;

import org.json.JSONObject;

/**
 * The instances of a service on a machine: those busy with a request and those free to take one.
 */
public class ServiceStatInfo {
   private final String machineName;
   private final int busy;
   private final int free;

   /** The instance counts of a service on a machine. */
   public ServiceStatInfo(String machineName, int busy, int free) {
      this.machineName = machineName;
      this.busy = busy;
      this.free = free;
   }

   /** @return the number of instances busy with a request */
   public int getBusy() {
      return busy;
   }

   /** @return the number of instances free to take a request */
   public int getFree() {
      return free;
   }

   /** @return the counts as JSON */
   public static JSONObject toJSON(ServiceStatInfo stats) {
      return new JSONObject().put("machineName", stats.machineName).put("busy", stats.busy).put("free", stats.free);
   }
}
