package com.esri.arcgis.discovery.servicelib.type;

import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The definition of a server object extension type, read from an <code>ExtensionType</code> element: its
 * parent service type and the properties of its objects, each with its default value.
 */
public class ExtensionTypeInfo extends TypeInfo {

  /** The root tag of an extension type definition. */
  public static final String TAG_EXTENSION_TYPE = "ExtensionType";

  private String parentServiceType;

  /**
   * @param element the definition
   * @throws Exception if it has no name
   */
  public ExtensionTypeInfo(Element element) throws Exception {
    // The superclass reads the name and fails when it is missing.
    super(TAG_EXTENSION_TYPE, element);
    // Only direct children are read, and tag names are matched ignoring case.
    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node.getNodeName().equalsIgnoreCase(TAG_PARENT_SERVICE_TYPE)) {
        // Trimmed; a repeated tag overwrites the earlier value.
        parentServiceType = node.getTextContent().trim();
      } else if (node.getNodeName().equalsIgnoreCase(TAG_OBJ_PROPERTIES)) {
        for (Map.Entry<String, String> property : XMLUtil.extractProperties(node.getChildNodes()).entrySet()) {
          // Each value read here becomes the property's default value.
          setObjectProperty(property.getKey(), new PropertyInfo(property.getKey(), property.getValue()));
        }
      }
    }
  }

  /** @return the name of the service type the extension belongs to */
  public String getParentServiceType() {
    // Null when the definition has no parent service type element.
    return parentServiceType;
  }
}
