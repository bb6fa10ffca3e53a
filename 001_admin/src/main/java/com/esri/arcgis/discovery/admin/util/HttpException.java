package com.esri.arcgis.discovery.admin.util;

/**
 * An error that a server answered in its JSON reply, with the error's code.
 */
public class HttpException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int code;

    public HttpException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
