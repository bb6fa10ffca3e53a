package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.State;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The configuration of a service: name, type, description, cluster, configured state, instance settings
 * and the fields of its item info.
 */
public class Service implements Serializable {
   private static final long serialVersionUID = 1L;

   private String name;
   private final String type;
   private String description;
   private String clusterName;
   /**
    * A new service is stopped, with one instance per machine and 300 seconds to start.
    * createService stores it stopped whatever was set here.
    */
   private State configuredState = State.STOPPED;
   private int minInstancesPerNode = 1;
   private int maxStartupTime = 300;
   private boolean nonArcObjectsService = false;
   private String oldName;
   private String itemInfoDescription;
   private String itemInfoSummary;
   private List<String> itemInfoTags = new ArrayList<String>();
   private String itemInfoAccessInformation;
   private String itemInfoThumbnailFile;
   private Map<String, String> properties = new HashMap<String, String>();

   /** A service of the given name and type. */
   public Service(String name, String type) {
      this.name = name;
      this.type = type;
   }

   /** @return the service's name */
   public String getName() {
      return name;
   }

   /** @return the service's properties, e.g. its data file */
   public Map<String, String> getProperties() {
      // The map itself is returned, not a copy, so changes through it change this service.
      return properties;
   }

   /** @return the service's type, e.g. MapServer */
   public String getType() {
      return type;
   }

   /** @return the service's description */
   public String getDescription() {
      return description;
   }

   /** Sets the service's description. */
   public void setDescription(String description) {
      this.description = description;
   }

   /** @return the cluster the service runs in */
   public String getClusterName() {
      return clusterName;
   }

   /** Sets the cluster the service runs in. */
   public void setClusterName(String clusterName) {
      this.clusterName = clusterName;
   }

   /** @return the state the service is meant to be in */
   public State getConfiguredState() {
      return configuredState;
   }

   /** Sets the state the service is meant to be in. */
   public void setConfiguredState(State configuredState) {
      this.configuredState = configuredState;
   }

   /** @return the number of instances started on each machine */
   public int getMinInstancesPerNode() {
      return minInstancesPerNode;
   }

   /** Sets the number of instances started on each machine. */
   public void setMinInstancesPerNode(int minInstancesPerNode) {
      this.minInstancesPerNode = minInstancesPerNode;
   }

   /** @return the time in seconds an instance may take to start */
   public int getMaxStartupTime() {
      return maxStartupTime;
   }

   /** Sets the time in seconds an instance may take to start. */
   public void setMaxStartupTime(int maxStartupTime) {
      this.maxStartupTime = maxStartupTime;
   }

   /** @return whether the service runs without ArcObjects */
   public boolean isNonArcObjectsService() {
      return nonArcObjectsService;
   }

   /** Sets whether the service runs without ArcObjects. */
   public void setNonArcObjectsService(boolean nonArcObjectsService) {
      this.nonArcObjectsService = nonArcObjectsService;
   }

   /** Sets the name the service had before a rename. */
   public void setOldName(String oldName) {
      this.oldName = oldName;
   }

   /** @return the item info's description */
   public String getItemInfoDescription() {
      return itemInfoDescription;
   }

   /** Sets the item info's description. */
   public void setItemInfoDescription(String itemInfoDescription) {
      this.itemInfoDescription = itemInfoDescription;
   }

   /** @return the item info's summary */
   public String getItemInfoSummary() {
      return itemInfoSummary;
   }

   /** Sets the item info's summary. */
   public void setItemInfoSummary(String itemInfoSummary) {
      this.itemInfoSummary = itemInfoSummary;
   }

   /** @return the item info's tags */
   public List<String> getItemInfoTags() {
      // The list itself is returned, so changes through it change this service.
      return itemInfoTags;
   }

   /** Sets the item info's tags. */
   public void setItemInfoTags(List<String> itemInfoTags) {
      // Copied so later changes to the caller's list don't reach this service; a null list throws
      // NullPointerException.
      this.itemInfoTags = new ArrayList<String>(itemInfoTags);
   }

   /** Sets the item info's access information. */
   public void setItemInfoAccessInformation(String itemInfoAccessInformation) {
      this.itemInfoAccessInformation = itemInfoAccessInformation;
   }

   /** @return the item info's thumbnail file name */
   public String getItemInfoThumbnailFile() {
      return itemInfoThumbnailFile;
   }

   /** Sets the item info's thumbnail file name. */
   public void setItemInfoThumbnailFile(String itemInfoThumbnailFile) {
      this.itemInfoThumbnailFile = itemInfoThumbnailFile;
   }

   /** Takes the name, the instance settings and the item info of an existing definition of this service. */
   public void mergeServiceProperties(Service existing) {
      // Type, description, cluster, configured state, properties and the non-ArcObjects flag stay
      // as this definition has them; only the fields set here come from existing.
      name = existing.name;
      minInstancesPerNode = existing.minInstancesPerNode;
      maxStartupTime = existing.maxStartupTime;
      itemInfoDescription = existing.itemInfoDescription;
      itemInfoSummary = existing.itemInfoSummary;
      // Copied so the two services don't share one tag list.
      itemInfoTags = new ArrayList<String>(existing.itemInfoTags);
      itemInfoAccessInformation = existing.itemInfoAccessInformation;
      itemInfoThumbnailFile = existing.itemInfoThumbnailFile;
   }
}
