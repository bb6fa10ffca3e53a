package com.esri.arcgis.discovery.admin.client;

import com.esri.arcgis.discovery.admin.AdminException;

/**
 * A call to another machine's administrator that failed: the cause holds the machine's error, or the
 * <code>IOException</code> when the machine could not be reached.
 */
public class AdminClientException extends AdminException {
    private static final long serialVersionUID = 1L;

    public AdminClientException(Throwable cause) {
        // The message is copied from the cause, so a null cause throws NullPointerException.
        super(cause);
    }
}
