package com.esri.arcgis.discovery.admin.store;

/**
 * The kinds of configuration store; the name is the type written in a connection.
 */
public enum ConfigStoreType {
    /**
     * ConfigStoreFactory's default connection uses this type with FSConfigStore.
     */
    FILESYSTEM
}
