package com.esri.arcgis.discovery.admin.system;

/**
 * The uses of a server directory.
 */
public enum ServerDirectoryType {
    /**
     * Used to pick out one kind with SystemManager.getAllDirectories.
     */
    CACHE, JOBS, OUTPUT, INDEX, KML
}
