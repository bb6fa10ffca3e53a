package com.esri.arcgis.discovery.nodeagent;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * The messages of the node agent's plug-ins; <code>{0}</code>, <code>{1}</code>... are filled by {@link #params(Object...)}.
 */
public enum NodeAgentLogCode implements LogCode {
  /**
   * {0} takes the old machine name and {1} the new one.
   */
  MACHINE_NAME_CHANGED("The machine was renamed from '{0}' to '{1}'.");

  private final String text;

  NodeAgentLogCode(String text) {
    this.text = text;
  }

  /**
   * @return the English text, with its placeholders
   */
  public String message() {
    return text;
  }
}
