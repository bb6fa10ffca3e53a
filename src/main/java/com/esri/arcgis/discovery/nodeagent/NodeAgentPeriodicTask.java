package com.esri.arcgis.discovery.nodeagent;

import java.util.TimerTask;

/**
 * The work of a periodic {@link NodeAgentPlugin}, which the node agent schedules on its timer.
 */
public abstract class NodeAgentPeriodicTask extends TimerTask {
}
