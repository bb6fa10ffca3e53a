package com.esri.arcgis.discovery.admin.dataspace;

/**
 * The configuration of the site's data space.
 */
public class DataspaceConfig {
}
