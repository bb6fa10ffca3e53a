package com.esri.arcgis.discovery.servicelib.type;

import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The registry of service and extension types, loaded once from the type definitions shipped with the
 * library (<code>ServerTypes.xml</code> beside this class).
 */
public class TypeManager {

  /**
   * Resolved relative to this class's package.
   */
  private static final String TYPES_RESOURCE = "ServerTypes.xml";

  private static TypeManager instance;

  private final Map<String, ServiceTypeInfo> serviceTypes = new HashMap<String, ServiceTypeInfo>();
  private final Map<String, ExtensionTypeInfo> extensionTypes = new HashMap<String, ExtensionTypeInfo>();

  /**
   * Only direct children of the root are read, matched by exact, case-sensitive tag name; other
   * children are ignored. A later definition under the same key replaces an earlier one. Any
   * failure to read or parse aborts the whole load.
   */
  private TypeManager() throws Exception {
    try (InputStream in = TypeManager.class.getResourceAsStream(TYPES_RESOURCE)) {
      Document doc = XMLUtil.openXMLDocument(in);
      for (Node node = doc.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
        if (node.getNodeName().equals(ServiceTypeInfo.TAG_SERVICE_TYPE)) {
          ServiceTypeInfo type = new ServiceTypeInfo((Element)node);
          serviceTypes.put(type.getName(), type);
        } else if (node.getNodeName().equals(ExtensionTypeInfo.TAG_EXTENSION_TYPE)) {
          ExtensionTypeInfo type = new ExtensionTypeInfo((Element)node);
          // Extension types are keyed by parent and name together, so the same extension name can
          // appear under several parents.
          extensionTypes.put(key(type.getParentServiceType(), type.getName()), type);
        }
      }
    }
  }

  /**
   * @return the registry
   * @throws IllegalStateException if the type definitions cannot be read
   */
  public static synchronized TypeManager getTypeManager() {
    // A failed load leaves instance null, so every later call tries again and throws again while
    // the resource stays unreadable.
    if (instance == null) {
      try {
        instance = new TypeManager();
      } catch (Exception e) {
        throw new IllegalStateException(TYPES_RESOURCE, e);
      }
    }
    return instance;
  }

  /**
   * @param name a service type's name
   * @return its definition, or null if there is no such type
   */
  public ServiceTypeInfo getServiceTypeInfo(String name) {
    return serviceTypes.get(name);
  }

  /**
   * @param serviceType a service type's name
   * @param extensionType the name of one of its extension types
   * @return the extension type's definition, or null if there is no such type
   */
  public ExtensionTypeInfo getExtensionTypeInfo(String serviceType, String extensionType) {
    return extensionTypes.get(key(serviceType, extensionType));
  }

  private static String key(String serviceType, String extensionType) {
    // "A" and "B" give "A/B".
    return serviceType + '/' + extensionType;
  }
}
