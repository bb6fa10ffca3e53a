/*
 * Gives every plug-in test the same load step: an empty property map plus one shared context, and
 * a helper that reads the admin log file written by that context's logger.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

/** The node agent's part in the plug-in tests: the context it hands each plug-in, whose logger writes the admin log. */
final class NodeAgent {

  /**
   * The paths come from PathFinder on each getLogger call rather than when this class loads, so
   * each test class's own site home is used.
   */
  static final NodeAgentContext CONTEXT = new NodeAgentContext() {
    @Override
    public Logger getLogger() {
      return LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
          PathFinder.getDefaultStatsDir());
    }
  };

  private NodeAgent() {
  }

  /**
   * Returns its argument so a test can load an observer and use it in one expression.
   */
  static <T extends NodeAgentObserver> T load(T observer) throws NodeAgentException {
    observer.load(new HashMap<String, String>(), CONTEXT);
    return observer;
  }

  /**
   * A separate overload for plug-ins, since observers and plug-ins are loaded through different
   * types.
   */
  static <T extends NodeAgentPlugin> T load(T plugin) throws NodeAgentException {
    plugin.load(new HashMap<String, String>(), CONTEXT);
    return plugin;
  }

  static String adminLog() throws Exception {
    // Reads server/admin.log under the log home, decoded with the platform's default charset.
    return new String(Files.readAllBytes(Paths.get(PathFinder.getDefaultLogHomeDir(), "server", "admin.log")));
  }
}
