package com.esri.arcgis.discovery.admin.uploads;

import java.io.Serializable;

/**
 * A package uploaded to the site: its id, name and path on the server.
 */
public class Item implements Serializable {
    /**
     * Changing this value stops items serialized under the old value from being deserialized.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Only the name is fixed at construction. Id and path stay null until their setters run.
     */
    private String itemID;
    private final String itemName;
    private String pathOnServer;

    /** An item of the given name. */
    public Item(String itemName) {
        this.itemName = itemName;
    }

    /** @return the item's id */
    public String getItemID() {
        return itemID;
    }

    /** Sets the item's id. */
    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    /** @return the item's file name */
    public String getItemName() {
        return itemName;
    }

    /** Sets where the item is on the server. */
    public void setPathOnServer(String pathOnServer) {
        this.pathOnServer = pathOnServer;
    }
}
