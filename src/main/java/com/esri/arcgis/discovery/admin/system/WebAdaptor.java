package com.esri.arcgis.discovery.admin.system;

import java.io.Serializable;

/**
 * A web adaptor registered with the site.
 */
public class WebAdaptor implements Serializable {
    /**
     * Bump this if fields are added; saved instances with another value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
}
