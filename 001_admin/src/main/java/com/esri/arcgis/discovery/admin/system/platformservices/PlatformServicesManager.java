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

	SiteManager			siteManager = null;
	private Logger		logger		= LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

	private static class InstanceHolder {
	    private static final PlatformServicesManager instance = new PlatformServicesManager();
	}

	public static PlatformServicesManager getInstance() {
	    return InstanceHolder.instance;
	}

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
									if(!AGSIPUtil.getFQLocalHost().equals(machine.getMachineName())) {
										AdminClient adminClient = new AdminClient(machine.getAdminURL(), token);
										State remoteState = adminClient.getPlatformServiceStatusLocal(platformService.getId());
										platformServiceStatus.setRtState(machine.getMachineName(), remoteState);
									}
								} catch (Exception e) {
									logger.debug(messages[10] + machine.getMachineName());
									platformServiceStatus.setRtState(machine.getMachineName(), State.UNKNOWN);
								}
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

	public PlatformServiceStatus startService(String id) throws AdminException {
		boolean interrupted = PlatformServicesManager.interruptRequested;
		PlatformServiceStatus platformServiceStatus = new PlatformServiceStatus();
		ConfigStore configStore = siteManager.getConfigStore();
		PlatformService platformService = configStore.getPlatformService(id);
		try {
			logger.debug(messages[1] + id);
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
							if(AGSIPUtil.isValidHost(machine.getMachineName())) {
								AdminClient adminClient = new AdminClient(machine.getAdminURL(), token);
								State remoteState = adminClient.startPlatformServiceLocal(platformService.getId());
								platformServiceStatus.setRtState(machine.getMachineName(), remoteState);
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

				siteManager.getConfigStore().putPlatformServiceStatus(platformService, State.STARTED);
				platformServiceStatus.setConfiguredState(State.STARTED);
				if (!interrupted) {
					return platformServiceStatus;
				}
			}
			return pss;
		} catch (Exception e) {
			siteManager.getConfigStore().putPlatformServiceStatus(platformService, State.STOPPED);
			logger.debug(messages[5] + id);
			logger.debug(e);
			return platformServiceStatus;
		} finally {
			configStore.releaseSiteLock();
		}
	}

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
								SiteManager.interruptRequested = !SiteManager.interruptRequested;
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

	public void stopAllServiceLocal()  throws AdminException {
		boolean interrupted = PlatformServicesManager.interruptRequested;
		try {
			List<PlatformService> Services = getServices();
			for (PlatformService platformService : Services) {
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

    private static final String[] messages;

    // Log messages are stored XOR-encoded and decoded once when the class loads
    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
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
                chars[j] = (char) (chars[j] ^ key);
            }
            decoded[i] = new String(chars).intern();
        }
        messages = decoded;
    }
}
