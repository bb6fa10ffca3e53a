/*
 * Checks, as a Callable, whether one server machine is running. It looks up the machine's status
 * by name through the machine manager and returns true only when the real-time state equals
 * STARTED.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;

import java.util.concurrent.Callable;

class ServerStartedCheck implements Callable<Boolean> {

	final ServerUpgradeObserver observer;

	final ServerMachineManager serverMachineManager;

	final ServerMachine serverMachine;

	ServerStartedCheck(ServerUpgradeObserver observer,
			ServerMachineManager serverMachineManager, ServerMachine machine) {
		this.observer = observer;
		this.serverMachineManager = serverMachineManager;
		this.serverMachine = machine;
	}

	@Override
	public Boolean call() throws Exception {
		return this.serverMachineManager
				.getServerMachineStatus(serverMachine.getMachineName())
				.getRealTimeState().equals(State.STARTED);
	}
}
