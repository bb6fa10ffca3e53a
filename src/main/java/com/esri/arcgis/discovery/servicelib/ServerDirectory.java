package com.esri.arcgis.discovery.servicelib;

import java.io.Serializable;

/**
 * A directory that the server provides to its services.
 */
public class ServerDirectory implements Serializable {

  /**
   * A fixed serial version, because directory lists cross RMI into a high-isolation context.
   */
  private static final long serialVersionUID = 1L;

  private final String path;
  private final ServerDirectoryType type;

  /**
   * @param path the directory's path
   * @param type what the directory is for
   */
  public ServerDirectory(String path, ServerDirectoryType type) {
    this.path = path;
    this.type = type;
  }

  /** @return the directory's path */
  public String getPath() {
    return path;
  }

  /** @return what the directory is for */
  public ServerDirectoryType getType() {
    return type;
  }
}
