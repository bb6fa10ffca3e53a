package com.esri.arcgis.discovery.admin.util;

/**
 * An error that a server answered in its JSON reply.
 */
public class HttpException extends Exception {
    /**
     * Fixed serialization version; change it only when the serialized form of this class changes.
     */
    private static final long serialVersionUID = 1L;

    public HttpException(String message, int code) {
        super(message);
    }
}
