package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceLoader;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.util.Map;

/**
 * Node agent observer that creates, configures and destroys the LogService; after an upgrade it
 * leaves configuration until afterStart.
 */
public class LogServiceObserver implements NodeAgentObserver {

    private Logger logger;
    /**
     * Set only by upgrade() and never cleared here, so for the life of this instance beforeStart
     * skips configuring and afterStart configures.
     */
    private boolean upgraded = false;

    private static final String[] messages ={
        decrypt("\020\013\033\034L4\021\007\023K4D9\025B\000\001\007\014L0\001U\033Qs\010\020\014@?D"),
        decrypt("\027\001\006\016W<\035\034\024Bs(\032\035v6\026\003\023F6"),
        decrypt("\025\005\034\026@7D\001\025\0057\001\006\016W<\035U6J47\020\010S:\007\020"),
        decrypt("\020\026\020\033Q:\012\022Zi<\003&\037W%\015\026\037"),
        decrypt("\025\005\034\026@7D\001\025\0050\026\020\033Q6D9\025B\000\001\007\014L0\001OZ")
    };

    // XOR each character with a five-character key
    private static String decrypt(String toDecrypt) {
        // Each character is XORed with the key character at its position mod 5, so position 5 uses
        // the same key character as position 0.
        char[] chars = toDecrypt.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    c ^= 'S';
                    break;
                case 1:
                    c ^= 'd';
                    break;
                case 2:
                    c ^= 'u';
                    break;
                case 3:
                    c ^= 'z';
                    break;
                default:
                    c ^= '%';
            }
            chars[i] = c;
        }
        // Interned so equal texts share one String instance.
        return new String(chars).intern();
    }
    
    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void load(Map<String, String> properties, NodeAgentContext context) throws NodeAgentException {
        logger = context.getLogger();
    }

    @Override
    public void install() throws NodeAgentException {
        /* do nothing */
    }

    @Override
    public boolean beforeStart() throws NodeAgentException {
        // Falls back to the default config when reading the store throws.
        LogConfig config = loadLogConfig();
        // if we have just been installed or the LogService has been removed, then
        // (re-)create the log service and save an initial configuration
        if (isLogServiceAbsent()) {
            createLogService(config);
        }
        // if we have just upgraded, then we must wait until after start, reload LogConfig,
        // and reconfigure the LogService (see afterStart())
        else if (!upgraded) {
            // we are stopping and starting without reinstalling or upgrading
            configureLogService(config);
        }
        // Runs on every start, whichever branch ran and even if creating the LogService failed.
        ensureErrorReportsDir(config);
        return true;
    }

    private void ensureErrorReportsDir(LogConfig config) {
        // The path is resolved for this host's fully qualified name.
        String errorReportsDirOnMachine = config.getErrorReportsDirOnMachine(AGSIPUtil.getFQLocalHost());
        File dir = new File(errorReportsDirOnMachine);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * @return <code>true</code> if we have just been installed or the LogService has been removed
     */
    private boolean isLogServiceAbsent() {
        // A null MXBean for the etc directory is the only sign used that no LogService exists.
        return LogService.getLogServiceMXBean(PathFinder.getEtcDir(false)) == null;
    }

    /**
     * Creates the LogService and saves the initial configuration.
     * @param config the initial configuration
     */
    private void createLogService(LogConfig config) {
        // create a new LogService instance
        try {
            StartupLogger.sysout(messages[3]);
            // Failures are printed and logged but not rethrown, so beforeStart still returns true.
            LogServiceLoader.createLogService(config, PathFinder.getLogConfigFilePath(), PathFinder.getDefaultLogHomeDir(), PathFinder.getDefaultStatsDir());
        } catch (Exception e) {
            e.printStackTrace();
            StartupLogger.error(messages[4] + e.getMessage(), e);
        }
    }

    private LogConfig loadLogConfig() {
        LogConfig config = null;

        try {
            // Any exception from the store, not just a missing config, leads to the default.
            config = ConfigStoreFactory.getConfigStore().getLogConfig();

        } catch (Exception e) {
            // no worries, we will create a default config
            config = LogConfig.defaultLogConfig(PathFinder.getDefaultLogHomeDir(), PathFinder.getDefaultStatsDir());
        }

        return config;
    }

    @Override
    public void afterStart() throws NodeAgentException {
        if (upgraded) {
            // we have just upgraded, so reload LogConfig, and reconfigure the LogService
            configureLogService(loadLogConfig());
        }
    }

    @Override
    public void beforeStop() throws NodeAgentException {
        /* do nothing */
    }

    @Override
    public void afterStop() throws NodeAgentException {
        // logger is assigned in load(); calling this before load() throws NullPointerException.
        logger.debug(messages[1]);
        try {
            // Errors while destroying are logged and not propagated, so stopping goes on.
            LogServiceLoader.destroyLogService(PathFinder.getEtcDir(false));
        } catch (Exception e) {
            StartupLogger.error(messages[2], e);
        }
    }

    @Override
    public void beforeUninstall() throws NodeAgentException {
        /* do nothing */
    }

    @Override
    public void afterUninstall() throws NodeAgentException {
        /* do nothing */
    }

    @Override
    public void upgrade() throws NodeAgentException {
        this.upgraded = true;

        // raise the log level to VERBOSE if it is lower; otherwise use the default config
        LogConfig config = loadLogConfig();
        // Keeps the stored config only when its level sorts before VERBOSE, raising it to VERBOSE.
        // A null config or a level at or after VERBOSE is replaced by the defaults.
        if (config != null && Level.VERBOSE.compareTo(config.getLogLevel()) > 0) {
            config.setLogLevel(Level.VERBOSE);
        } else {
            config = LogConfig.defaultLogConfig(PathFinder.getDefaultLogHomeDir(), PathFinder.getDefaultStatsDir());
        }

        // if we have just been installed (and thus upgraded) or the LogService has been removed,
        // then (re-)create the log service and save an initial configuration
        if (isLogServiceAbsent()) {
            createLogService(config);
        }
        // configure the LogService now; afterStart() reloads LogConfig and reconfigures it
        configureLogService(config);

    }

    private void configureLogService(LogConfig config) {
        LogServiceMXBean logServiceMXBean = LogService.getLogServiceMXBean(PathFinder.getEtcDir(false));

            // Does nothing when no LogService is registered, for example after createLogService
            // failed, or when config is null.
            if (logServiceMXBean!=null && config != null) {
                StartupLogger.sysout(messages[0] + config.getLogLevel().toString() + ".");
                logServiceMXBean.configure(config);

            }


    }
}
