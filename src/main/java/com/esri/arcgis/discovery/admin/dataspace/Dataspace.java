package com.esri.arcgis.discovery.admin.dataspace;

/**
 * The data space of the site.
 */
public class Dataspace {
}
