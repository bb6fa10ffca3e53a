package com.esri.arcgis.discovery.nodeagent;

import java.util.Map;

/**
 * A plug-in that the node agent calls at the steps of its own life: install, start, stop, uninstall and
 * upgrade of the server on this machine.
 */
public interface NodeAgentObserver {

  /**
   * @return the plug-in's name
   */
  String getName();

  /**
   * Called once, before any other step.
   * @param properties the plug-in's settings from the node agent's configuration
   * @param context what the node agent offers the plug-in
   */
  void load(Map<String, String> properties, NodeAgentContext context) throws NodeAgentException;

  /**
   * Called when the server is installed on this machine. A NodeAgentException makes that step
   * fail.
   */
  void install() throws NodeAgentException;

  /**
   * @return whether the node agent may go on starting
   */
  boolean beforeStart() throws NodeAgentException;

  void afterStart() throws NodeAgentException;

  void beforeStop() throws NodeAgentException;

  void afterStop() throws NodeAgentException;

  /**
   * The before and after hooks surround the node agent's own stop and uninstall. Each reports
   * failure by throwing NodeAgentException.
   */
  void beforeUninstall() throws NodeAgentException;

  void afterUninstall() throws NodeAgentException;

  /**
   * Called when the server on this machine was upgraded, before it is started.
   */
  void upgrade() throws NodeAgentException;
}
