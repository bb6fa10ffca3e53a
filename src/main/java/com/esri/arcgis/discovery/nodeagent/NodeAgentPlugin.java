package com.esri.arcgis.discovery.nodeagent;

import java.util.Map;

/**
 * A plug-in that the node agent installs, starts and stops with itself; a periodic one is a
 * {@link NodeAgentPeriodicTask} that the node agent runs every {@link #getPeriodicInterval()} minutes while
 * it is started.
 */
public interface NodeAgentPlugin {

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
   * Each step reports failure by throwing NodeAgentException.
   */
  void install() throws NodeAgentException;

  /**
   * A periodic plug-in's task runs every getPeriodicInterval() minutes between start and stop.
   */
  void start() throws NodeAgentException;

  void stop() throws NodeAgentException;

  void uninstall() throws NodeAgentException;

  /**
   * @return whether the node agent runs this plug-in on its interval
   */
  boolean isPeriodicTask();

  /**
   * @return the interval in minutes
   */
  long getPeriodicInterval();
}
