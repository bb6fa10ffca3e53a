package com.esri.arcgis.discovery.admin.util;

/**
 * The admin token that the machines of a site send each other.
 */
public class AdminTokenUtil {

    /** The referer that admin requests send, and that admin tokens are issued for. */
    public static final String ADMIN_REFERER = "arcgis-admin";

    /** Leftover flag that callers read; never set. */
    public static int loopFlag;
}
