package com.esri.arcgis.discovery.admin.dataspace;

/**
 * The kind of a registered data item.
 */
public enum DataItemType {
  FOLDER("folder", true, true),
  EGDB("egdb", true, true),
  /** The type of the tree's fixed roots, under which the other items are registered. */
  ROOT("root", true, false),
  /** A placeholder type of the items built only to search the item tree. */
  IGNORE("ignore", false, false);

  private final String name;
  private final boolean totalRefCount;
  private final boolean directReferences;

  /**
   * The flags are (totalRefCount, directReferences). ROOT sums its subtree but nothing refers to
   * it directly, and IGNORE does neither.
   */
  DataItemType(String name, boolean totalRefCount, boolean directReferences) {
    this.name = name;
    this.totalRefCount = totalRefCount;
    this.directReferences = directReferences;
  }

  /**
   * @return the name of the type in the JSON and XML forms of an item
   */
  public String getName() {
    return name;
  }

  /**
   * @return whether an item of this type reports the references of its whole subtree
   */
  public boolean reportTotalRefCount() {
    return totalRefCount;
  }

  /**
   * @return whether services refer to items of this type directly
   */
  public boolean hasDirectReferences() {
    return directReferences;
  }

  /**
   * @param name the name of a type
   * @return the type of that name, null when there is none
   */
  public static DataItemType fromName(String name) {
    // Matches ignoring case, so "EGDB" and "egdb" both give EGDB. A null name matches no type and
    // gives null.
    for (DataItemType type : values()) {
      if (type.name.equalsIgnoreCase(name)) {
        return type;
      }
    }
    return null;
  }
}
