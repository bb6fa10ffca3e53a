package com.esri.arcgis.discovery.admin.services;

import java.io.Serializable;

/**
 * A folder of services; the root folder's name is "".
 */
public class Folder implements Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * Fixed once made: ServiceManager looks folders up by this name, and the root's is "".
    */
   private final String name;
   private String description;

   /** A folder of the given name. */
   public Folder(String name) {
      this.name = name;
   }

   /** @return the folder's name */
   public String getName() {
      return name;
   }

   /** Sets the folder's description. */
   public void setDescription(String description) {
      this.description = description;
   }
}
