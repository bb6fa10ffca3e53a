/*
 * Declares a checked exception subclass that adds nothing beyond what Exception provides.
 */
package com.esri.arcgis.discovery.admin.system;

public class AsyncJobCancelledException extends Exception {
}
