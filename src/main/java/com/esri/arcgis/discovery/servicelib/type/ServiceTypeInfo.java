package com.esri.arcgis.discovery.servicelib.type;

import org.w3c.dom.Element;

/**
 * The definition of a service type, read from a <code>ServiceType</code> element.
 */
public class ServiceTypeInfo extends TypeInfo {

  /** The root tag of a service type definition. */
  public static final String TAG_SERVICE_TYPE = "ServiceType";

  /**
   * @param element the definition
   * @throws Exception if it has no name
   */
  public ServiceTypeInfo(Element element) throws Exception {
    // All reading is done by TypeInfo under this root tag; nothing more is read here.
    super(TAG_SERVICE_TYPE, element);
  }
}
