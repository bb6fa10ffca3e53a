package com.esri.arcgis.discovery.admin.dataspace;

/**
 * The outcome of registering a data item in the item tree.
 */
public enum DataItemRegisterResult {
  /**
   * Only SUCCESS leads DataspaceManager to write the tree back; the other two leave the stored
   * tree unchanged.
   */
  SUCCESS, EXISTS, PARENT_NOT_REGISTERED
}
