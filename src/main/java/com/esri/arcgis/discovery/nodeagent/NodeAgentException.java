package com.esri.arcgis.discovery.nodeagent;

/**
 * The failure of a step of a node-agent plug-in.
 */
public class NodeAgentException extends Exception {
  private static final long serialVersionUID = 1L;

  /**
   * @param cause the error that made the step fail
   */
  public NodeAgentException(Throwable cause) {
    // The message is the cause's toString().
    super(cause);
  }
}
