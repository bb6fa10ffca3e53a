package com.esri.arcgis.discovery.admin.system;

/**
 * The status of an asynchronous administrative job.
 */
public enum AsyncJobStatus {
    /**
     * Jobs move from EXECUTING to COMPLETED, or through CANCELLING to CANCELLED.
     */
    EXECUTING, CANCELLING, CANCELLED, COMPLETED
}
