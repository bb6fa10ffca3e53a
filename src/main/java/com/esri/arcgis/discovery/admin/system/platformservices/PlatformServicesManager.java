/*
 * Coordinates platform services across the site. Each operation reads or writes the service's
 * configured state in the shared ConfigStore, acts on the service on this machine, then contacts
 * every other server machine through AdminClient using one admin token generated per call, and
 * collects each machine's runtime state into a PlatformServiceStatus. Methods ending in Local act
 * only on this machine's service and never contact other machines. The single instance comes from
 * getInstance, and initialize must run first because most methods dereference the stored
 * SiteManager.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.util.List;

public class PlatformServicesManager implements ResourceManager {

	/**
	 * Stays null until initialize is called, so calling getConfigStore or any service method
	 * earlier throws a NullPointerException.
	 */
	SiteManager			siteManager = null;
	private Logger		logger		= LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

	/**
	 * The holder class is initialized by the JVM on the first getInstance call, which creates the
	 * instance lazily and exactly once under class-initialization locking.
	 */
	private static class InstanceHolder {
	    private static final PlatformServicesManager instance = new PlatformServicesManager();
	}

	public static PlatformServicesManager getInstance() {
	    return InstanceHolder.instance;
	}

	/**
	 * Every method that loops over machines or services copies this flag once at entry, so
	 * changing it during a call does not affect that call.
	 */
	public static boolean interruptRequested = false;

	@Override
	public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException {
		this.siteManager = siteManager;
	}

	@Override
	public void refresh(ConfigStore store) throws AdminException {
	}

	@Override
	public void cleanup() throws AdminException {
	}

	@Override
	public ConfigStore getConfigStore() {
		return siteManager.getConfigStore();
	}

	public List<PlatformService> getServices() throws AdminException {
		return siteManager.getConfigStore().getAllPlatformServices();
	}

	public PlatformService getServiceById(String id) throws AdminException {
		return siteManager.getConfigStore().getPlatformService(id);
	}

	/**
	 * Runtime states are gathered only when the configured state is STARTING or STARTED; for any
	 * other state the result holds just the configured state. A failure on one remote machine
	 * records UNKNOWN for that machine and the loop continues, while a failure outside the loop is
	 * logged and wrapped in AdminException.
	 */
	public PlatformServiceStatus getServiceStatusById(String id) throws AdminException {
		boolean interrupted = PlatformServicesManager.interruptRequested;
		PlatformServiceStatus platformServiceStatus = new PlatformServiceStatus();
					try {
						State configuredState = siteManager.getConfigStore().getPlatformServiceStatus(id);
						platformServiceStatus.setConfiguredState(configuredState);
						if(configuredState == State.STARTING || configuredState == State.STARTED) {
							PlatformService platformService =  getServiceById(id);
							State rtState = platformService.status();
							platformServiceStatus.setRtState(AGSIPUtil.getFQLocalHost(), rtState);
							String token = AdminTokenUtil.generateAdminToken(siteManager.getConfigStore());
							ServerMachine[] machines = siteManager.getServerMachineManager().getAllServerMachines();
							for (ServerMachine machine : machines) {
								try {
									// The local machine is skipped here because its state was
									// already recorded from platformService.status() above.
									if(!AGSIPUtil.getFQLocalHost().equals(machine.getMachineName())) {
										AdminClient adminClient = new AdminClient(machine.getAdminURL(), token);
										State remoteState = adminClient.getPlatformServiceStatusLocal(platformService.getId());
										platformServiceStatus.setRtState(machine.getMachineName(), remoteState);
									}
								} catch (Exception e) {
									logger.debug(messages[10] + machine.getMachineName());
									platformServiceStatus.setRtState(machine.getMachineName(), State.UNKNOWN);
								}
								// The check runs after the first machine is handled, so an
								// interrupted call visits only the first entry of the array, which
								// may be the skipped local machine.
								if (interrupted) {
									break;
								}
							}
						}
					} catch (Exception e) {
						logger.debug(messages[9] + id );
						throw new AdminException(e);
					}
		return platformServiceStatus;
	}

	public State getServiceStatusByIdLocal(String id) throws AdminException {
		return getServiceById(id).status();
	}

	/**
	 * If the configured state is already STARTED, the current status is returned with no lock and
	 * no changes. Otherwise the site lock is taken, the state is marked STARTING, the service
	 * starts locally and on each other machine, and STARTED is written. A failure outside the
	 * per-machine handler writes STOPPED and rethrows, and the lock is released in finally on
	 * every path.
	 */
	public PlatformServiceStatus startService(String id) throws AdminException {
		boolean interrupted = PlatformServicesManager.interruptRequested;
		PlatformServiceStatus platformServiceStatus = new PlatformServiceStatus();
		ConfigStore configStore = siteManager.getConfigStore();
		PlatformService platformService = configStore.getPlatformService(id);
		try {
			logger.debug(messages[1] + id);
			// A service left in STARTING is not STARTED, so calling start again runs the whole
			// start sequence once more.
			PlatformServiceStatus pss = getServiceStatusById(id);
			if (pss.getConfiguredState() != State.STARTED) {
				configStore.acquireSiteLock(SiteManager._maxLockWaitTime);
				configStore.putPlatformServiceStatus(platformService, State.STARTING);
				State state = platformService.start();
				platformServiceStatus.setRtState(AGSIPUtil.getFQLocalHost(), state);
				String token = AdminTokenUtil.generateAdminToken(siteManager.getConfigStore());
				ServerMachine[] machines = siteManager.getServerMachineManager().getAllServerMachines();
				for (ServerMachine machine : machines) {
					try {
						if(!AGSIPUtil.getFQLocalHost().equals(machine.getMachineName())) {
							logger.debug(messages[3] + id + messages[8] + machine);
							// Hosts that fail isValidHost are not contacted; they are only flagged
							// for synchronization.
							if(AGSIPUtil.isValidHost(machine.getMachineName())) {
								AdminClient adminClient = new AdminClient(machine.getAdminURL(), token);
								State remoteState = adminClient.startPlatformServiceLocal(platformService.getId());
								platformServiceStatus.setRtState(machine.getMachineName(), remoteState);
								// When interrupted, the machine just started is also flagged for
								// synchronization, and the loop below stops after it.
								if (interrupted) {
									logger.debug(messages[7] + machine + messages[6] + messages[2]);
									machine.setSynchronize(true);
								}
							} else {
								logger.debug(messages[7] + machine + messages[6] + messages[2]);
								machine.setSynchronize(true);
							}
						}
					} catch (Exception e) {
						logger.debug(messages[4] + id + messages[0] + machine);
						platformServiceStatus.setRtState(machine.getMachineName(), State.UNKNOWN);
					}
					if (interrupted) {
						break;
					}
				}

				// STARTED is written even when some machines reported UNKNOWN, because per-machine
				// failures are caught inside the loop and never fail the whole start.
				siteManager.getConfigStore().putPlatformServiceStatus(platformService, State.STARTED);
				platformServiceStatus.setConfiguredState(State.STARTED);
				return platformServiceStatus;
			}
			return pss;
		} catch (Exception e) {
			// Any failure after the lookup resets the configured state to STOPPED before the
			// exception is wrapped.
			siteManager.getConfigStore().putPlatformServiceStatus(platformService, State.STOPPED);
			logger.debug(messages[5] + id);
			logger.debug(e);
			throw new AdminException(e);
		} finally {
			configStore.releaseSiteLock();
		}
	}

	/**
	 * Starts only this machine's copy and leaves the configured state in the store unchanged.
	 */
	public State startServiceLocal(String id) throws AdminException {
		ConfigStore configStore = siteManager.getConfigStore();
		try {
			return configStore.getPlatformService(id).start();
		} catch (Exception e) {
			logger.debug(String.format(messages[12], id, AGSIPUtil.getFQLocalHost()));
			logger.debug(e);
			throw new AdminException(e);
		}
	}

	/**
	 * Unlike startService, there is no check of the current state: it always takes the lock, marks
	 * STOPPING, stops locally and then on the other machines. On failure no state is written back,
	 * so the configured state stays STOPPING.
	 */
	public PlatformServiceStatus stopService(String id) throws AdminException {
		boolean interrupted = PlatformServicesManager.interruptRequested;
		PlatformServiceStatus platformServiceStatus = new PlatformServiceStatus();
		ConfigStore configStore = siteManager.getConfigStore();
		PlatformService platformService = siteManager.getConfigStore().getPlatformService(id);
		try {
			logger.debug(messages[16] + id);
			configStore.acquireSiteLock(SiteManager._maxLockWaitTime);
			siteManager.getConfigStore().putPlatformServiceStatus(platformService, State.STOPPING);
			State state = platformService.stop();
			platformServiceStatus.setRtState(AGSIPUtil.getFQLocalHost(), state);

			String token = AdminTokenUtil.generateAdminToken(siteManager.getConfigStore());
			ServerMachine[] machines = siteManager.getServerMachineManager().getAllServerMachines();
			for (ServerMachine machine : machines) {
				try {
					if(!AGSIPUtil.getFQLocalHost().equals(machine.getMachineName())) {
						if(AGSIPUtil.isValidHost(machine.getMachineName())) {
							AdminClient adminClient = new AdminClient(machine.getAdminURL(), token);
							State remoteState = adminClient.stopPlatformServiceLocal(platformService.getId());
							platformServiceStatus.setRtState(machine.getMachineName(), remoteState);
							if (interrupted) {
								// An interrupted stop also sets SiteManager's own interrupt flag.
								SiteManager.interruptRequested = true;
								logger.debug(messages[15] + machine + messages[18] + messages[17]);
								machine.setSynchronize(true);
							}
						} else {
							logger.debug(messages[15] + machine + messages[18] + messages[17]);
							machine.setSynchronize(true);
						}
					}
				} catch(Exception e) {
					logger.debug(messages[14] + id);
					logger.debug(e);
					platformServiceStatus.setRtState(machine.getMachineName(), State.UNKNOWN);
				}
				if (interrupted) {
					break;
				}
			}
			// STOPPED is written even if some remote stops failed and were recorded as UNKNOWN.
			siteManager.getConfigStore().putPlatformServiceStatus(platformService, State.STOPPED);
			platformServiceStatus.setConfiguredState(State.STOPPED);
		} catch (Exception e) {
			logger.debug(messages[13] + id);
			logger.debug(e);
			throw new AdminException(e);
		} finally {
			configStore.releaseSiteLock();
		}
		return platformServiceStatus;
	}

	/**
	 * Stops only this machine's copy; the configured state in the store is not touched.
	 */
	public State stopServiceLocal(String id) throws AdminException {
		ConfigStore configStore = siteManager.getConfigStore();
		try {
			return configStore.getPlatformService(id).stop();
		} catch (Exception e) {
			logger.debug(String.format(messages[11], id, AGSIPUtil.getFQLocalHost()));
			logger.debug(e);
			throw new AdminException(e);
		}
	}

	/**
	 * Only services whose configured state is STARTED are stopped. A failure stopping one service
	 * leaves the loop, so the services after it in the list are not attempted.
	 */
	public void stopAllServiceLocal()  throws AdminException {
		boolean interrupted = PlatformServicesManager.interruptRequested;
		try {
			List<PlatformService> services = getServices();
			for (PlatformService platformService : services) {
				State serviceStatus = siteManager.getConfigStore().getPlatformServiceStatus(platformService.getId());
				if (serviceStatus == State.STARTED) {
					stopServiceLocal(platformService.getId());
				}
				if (interrupted) {
					break;
				}
			}
		} catch (Exception e) {
			logger.debug(String.format(messages[19], AGSIPUtil.getFQLocalHost()));
			throw new AdminException(e);
		}
	}	

    /**
     * Log lines refer to entries by index, so the order of the encoded array must stay fixed.
     */
    private static final String[] messages;

    // Log messages are stored XOR-encoded and decoded once when the class loads
    static {
        String[] encoded = {
            "90e9\004x<cp\007|\177", "J+jk\035p1l9\031u>\177\177\006k2+j\014k)bz\0149", "\"\177bmIn6guI{:+j\020w<ck\006w6q|\01593jm\014kq", "J+jk\035p1l9\031u>\177\177\006k2+j\014k)bz\0149", "_>bu\014}\177\177vIj+jk\0359/gx\035\1770ytIj:yo\000z:+", "_>bu\014}\177\177vIj+jk\0359/gx\035\1770ytIj:yo\000z:+", "96x9\007v++k\014x<cx\013u:", "T>hq\000w:+", "90e9\004x<cp\007|\177", "_>bu\014}\177\177vI~:\1779\035q:+j\035x+~jIv9+i\005x+mv\033t\177x|\033o6h|I",
            "_>bu\014}\177\177vI~:\1779\035q:+i\005x+mv\033t\177x|\033o6h|Ij+jm\034j\177mk\006t\177fx\012q6e|I", "_>bu\014}\177\177vIj+diIi3jm\017v-f9\032|-}p\012|\177.jIv1+t\010z7bw\0149zx", "_>bu\014}\177\177vIj+jk\0359/gx\035\1770ytIj:yo\000z:+<\03290e9\004x<cp\007|\177.j", "_>bu\014}\177\177vIj+diIi3jm\017v-f9\032|-}p\012|\177", "_>bu\014}\177\177vIj+diIm7n9\031u>\177\177\006k2+j\014k)bz\01490e9\0109-nt\006m:+t\010z7bw\014#\177", "T>hq\000w:+", "J+di\031p1l9\031u>\177\177\006k2+j\014k)bz\0149", "\"\177bmIn6guI{:+j\020w<ck\006w6q|\01593jm\014kq", "96x9\007v++k\014x<cx\013u:", "_>bu\014}\177\177vIj+diIm7n9\031u>\177\177\006k2+j\014k)bz\014j\177dwIt>hq\000w:+<\032"
        };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                // The key repeats every five characters, chosen by the character's position modulo
                // 5.
                switch (j % 5) {
                    case 0:
                        key = 25;
                        break;
                    case 1:
                        key = 95;
                        break;
                    case 2:
                        key = 11;
                        break;
                    case 3:
                        key = 25;
                        break;
                    default:
                        key = 105;
                        break;
                }
                // XOR with the same key reverses itself, so the same loop would encode a plain
                // string.
                chars[j] = (char) (chars[j] ^ key);
            }
            // Interning lets equal decoded strings share one instance.
            decoded[i] = new String(chars).intern();
        }
        messages = decoded;
    }
}
