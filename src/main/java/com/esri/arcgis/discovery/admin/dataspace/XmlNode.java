package com.esri.arcgis.discovery.admin.dataspace;

/**
 * The elements of a data item's XML form.
 */
enum XmlNode {
  /**
   * Each constant's string is the exact element name, with its case.
   */
  ITEM("item"), PATH("path"), TYPE("type"), ID("id"), CLIENT_PATH("clientPath"), REFERENCES("references"),
  REFERENCE("reference"), INFO("info"), ITEMS("items"), PROVIDER("provider");

  private final String name;

  XmlNode(String name) {
    this.name = name;
  }

  String getName() {
    return name;
  }
}
