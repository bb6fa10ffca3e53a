/*
 * Wraps one machine in a Callable that passes it to the observer's awaitMachine and returns that
 * result, so each machine can be awaited as its own task.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.machine.ServerMachine;

import java.util.concurrent.Callable;

class ServerMachineTask implements Callable<Boolean> {

	final ServerUpgradeObserver observer;

	final ServerMachine machine;

	ServerMachineTask(ServerUpgradeObserver observer, ServerMachine machine) {
		this.observer = observer;
		this.machine = machine;
	}

	@Override
	public Boolean call() throws Exception {
		return this.observer.awaitMachine(machine);
	}
}
