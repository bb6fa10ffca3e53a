/*
 * Starts, stops and checks a local message broker process for the admin service, and joins it to
 * peers when the site has several machines. Each operation runs a shell command built by
 * ProcessUtil from a script path and a shared environment map. It reads the output as text and
 * looks for marker strings from a table that the static initializer builds at class load. start is
 * the main path: it sets per-host environment entries, rewrites config files if needed, restarts
 * from a clean state and waits. It then runs a fixed chain of setup commands with values from the
 * JSON passed to initialize, and finally tries to join a reachable peer.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import org.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ProcessUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class RabbitMQ implements PlatformService {

    /**
     * Declared before the static block, so static field order initializes it first and the block's
     * catch can log through it.
     */
    static Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    public static final String PROP_SSL = "ssl";
    public static final String PROP_PORT = "port";
    public static final String PROP_USER = "user";
    public static final String PROP_PASSWORD = "password";
    public static final String PROP_TOPICS = "topics";
    public static final String PROP_VERSION = "version";
    public static final String NAME = "RabbitMQ";
    public static final String ALIAS = "messagebus";
    /**
     * Fixed port numbers; within this class only SSL_PORT is read, by the fallback in waitForPort.
     */
    public static final int SSL_PORT = 27271;
    public static final int EPMD_PORT = 27272;
    public static final int DIST_PORT = 27273;
    public static final int MGTM_PORT = 27274;
    public static final String VERSION = "3.10.8";
    /**
     * These paths are assigned once in the static block from PathFinder at class load, so later
     * changes to the runtime or home directory are not seen without reloading the class.
     */
    static final String rabbitHomeDir;
    static final String erlangBinDirName;
    static final String rabbitConfigDir;
    static final String epmdDataDir;
    static final String rabbitRuntimeDir;
    static final String erlangBinDir;
    static final String arcgisEtcDir;
    static final String javaHomeDir;
    static final String rabbitLogDir;
    static final String rabbitDataDir;
    static final String rabbitHomeDirName;
    static final String rabbitConfigDirName;
    /**
     * Each builder is overwritten by the method that runs it. statusBuilder is also reused by
     * checkStatusStarted, which therefore needs isStopped to have run first.
     */
    private ProcessBuilder startBuilder;
    private ProcessBuilder stopBuilder;
    private ProcessBuilder joinBuilder;
    private ProcessBuilder setupBuilder;
    private ProcessBuilder clusterBuilder;
    private ProcessBuilder spareBuilder;
    private ProcessBuilder extraBuilder;
    private ProcessBuilder statusBuilder;
    private ProcessBuilder epmdBuilder;
    private ProcessBuilder enableBuilder;
    private ProcessBuilder configBuilder;
    private ProcessBuilder nodeBuilder;
    private ProcessBuilder hostBuilder;
    private ProcessBuilder portBuilder;
    /**
     * One map shared by every instance and every launched command. The static block fills the base
     * entries, and each start call adds or overwrites the host-dependent ones.
     */
    static Map<String, String> env;
    /**
     * Script paths are set in the static block's try; if that block throws before they are
     * assigned, they stay null and every command built from them fails.
     */
    private static String startDir = null;
    private static String commandDir = null;
    private static String erlangDir = null;
    /**
     * Set by initialize. getId, getProvider and the setup commands read nested values from it, so
     * initialize must be called before them or they throw NullPointerException.
     */
    JSONObject json = null;

    /**
     * Static, so only one start can run at a time across all instances in the JVM.
     */
    private static ReentrantLock lock;
    /**
     * Holds the decoded text used as commands, arguments, environment keys, JSON keys, output
     * markers and log messages. Methods index it by position, so reordering entries changes
     * behavior.
     */
    private static final String[] strings;

    protected RabbitMQ() {
    }

    @Override
    public JSONObject toJSON(Object... args) {
        // Returns the same object given to initialize, or null before initialize runs.
        return json;
    }

    @Override
    public void initialize(JSONObject json) {
        this.json = json;
    }

    @Override
    public String getId() {
        // JSONObject.getString throws JSONException when the key is absent or its value is not a
        // string.
        return json.getString(strings[42]);
    }

    @Override
    public String getProvider() {
        return json.getString(strings[56]);
    }

    @Override
    public PlatformServiceType getType() {
        return PlatformServiceType.MESSAGE_BUS;
    }

    @Override
    public boolean supportsStart() {
        return true;
    }

    @Override
    public boolean supportsStop() {
        return true;
    }

    @Override
    public State start() throws AdminException {
        // A concurrent start on another thread gets STARTING at once instead of blocking. A
        // reentrant call on the same thread would acquire the lock again.
        if (!lock.tryLock()) {
            return State.STARTING;
        }

        try {
            // set environment for specific machine
            logger.debug(strings[6] + AGSIPUtil.getFQLocalHost());
            // The node-name entry is rebuilt on every start from the current fully qualified host
            // name, so a renamed host gets a matching name the next time it starts.
            env.put(strings[10], strings[8] + AGSIPUtil.getFQLocalHost());
            // A short host name sets one environment entry, while a qualified name sets a
            // different one to "true". Both may remain in env if the host name changes between
            // starts.
            if (IPUtil.isShortName(AGSIPUtil.getFQLocalHost())) {
                env.put(strings[9], strings[7]);
            } else {
                env.put(strings[11], "true");
            }

            String arcgisHome = PathFinder.getArcGISHomeDir();
            // Only on Windows is the home path rewritten by regex before it is inserted into
            // config files.
            if (OSUtil.isWindows()) {
                arcgisHome = arcgisHome.replaceAll(strings[12], "/");
                logger.debug(arcgisHome);
            }
            // Config files are rewritten only while the config file still contains the marker that
            // needsReconfigure looks for; once replaced, later starts skip this step.
            if (needsReconfigure()) {
                updateConfigFiles(arcgisHome);
            }
            // start server
            cleanupBeforeStart();
            // cleanupBeforeStart stops any running instance and deletes old state first, so the
            // start script always begins from a stopped broker.
            runStartScript();

            // A fixed 15-second wait is the only pause before the status check. If the broker is
            // not yet STARTED, the RuntimeException is wrapped by the catch below as an
            // AdminException.
            Thread.sleep(15000);  // wait for the server to change to "started" state
            if (!status().equals(State.STARTED)) {
                throw new RuntimeException();
            }
            // These commands run in this order after the broker is up. Each reads its arguments
            // from json, and any failure aborts start before the cluster step.
            runConfigScript();
            runNodeScript();
            runHostScript();
            runPortScript();
            runEnableScript();

            // join cluster when there is more than one machine
            ServerMachine[] machines = SiteManager.getInstance().getServerMachineManager().getAllServerMachines();
            // With a single machine, no setup or join command runs. With two or more, setup runs
            // before the peer probe.
            if (machines.length > 1) {
                runSetupScript();
                // Each other machine is probed with isReachable in array order, skipping this host
                // by name comparison. The loop ends at the first peer that reports true.
                for (ServerMachine sm : machines) {
                    if (AGSIPUtil.getFQLocalHost().equals(sm.getMachineName())) {
                        continue;
                    }
                    // stop at the first reachable machine
                    if (isReachable(sm.getMachineName())) {
                        logger.debug(AGSIPUtil.getFQLocalHost() + strings[5] + sm.getMachineName());
                        break;
                    }
                }
                // The join command takes no peer argument here and runs once the loop ends,
                // whether or not a peer reported reachable.
                runJoinScript();
            }

        } catch (Exception ex) {
            logger.debug(strings[13] + AGSIPUtil.getFQLocalHost());
            logger.debug(ex);
            throw new AdminException(ex);
        } finally {
            // The guard keeps the unlock paired with a successful tryLock.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        return State.STARTED;
    }

    private void updateConfigFiles(String agsHomeString) throws Exception {
        // Both files are read by path. Each file is rewritten only if it contains its own marker,
        // so a file already updated is left as is.
        String contents = FileUtil.readFileAsString(rabbitConfigDirName);

        if (contents.contains(strings[49])) {
            // String.replaceAll treats backslash and dollar in the replacement argument as escape
            // and group-reference characters, so the home path is inserted under regex replacement
            // rules.
            contents = contents.replaceAll(strings[46], agsHomeString);
            FileUtil.writeStringToFile(rabbitConfigDirName, contents, true);
            logger.debug(contents);
        }

        contents = FileUtil.readFileAsString(rabbitHomeDirName);
        if (contents.contains(strings[43])) {
            contents = contents.replaceAll(strings[45], agsHomeString);
            FileUtil.writeStringToFile(rabbitHomeDirName, contents, true);
            logger.debug(contents);
        }

        // On Windows, creates a directory under an environment-variable root when the checked path
        // does not exist. createDirectories does nothing if the directory is already there.
        if (OSUtil.isWindows() && !Files.exists(Paths.get(System.getenv(strings[44]), strings[48]))) {
            Files.createDirectories(Paths.get(System.getenv(strings[50]), strings[47]));
        }
        // The restart command runs on every reconfigure, even when neither file contained its
        // marker.
        runRestartScript();
    }

    private boolean needsReconfigure() throws Exception {
        // A single substring check on the config file decides reconfiguration.
        String rabbitConfig = FileUtil.readFileAsString(rabbitConfigDirName);
        if (rabbitConfig.contains(strings[23])) {
            return true;
        }
        return false;
    }

    @Override
    public State stop() throws AdminException {
        try {
            logger.debug(strings[19] + AGSIPUtil.getFQLocalHost());
            // The stop command is run first and waited for. The two kill calls then remove any
            // matching processes that are left.
            stopBuilder = ProcessUtil.generateShellProcessBuilder(erlangBinDir, commandDir, new String[]{strings[18]}, env);
            ProcessUtil.waitForProcessExec(stopBuilder);

            // ProcessUtil.kill receives a process name and the pkill path from PathFinder; a
            // failure here is wrapped like a stop failure.
            ProcessUtil.kill(strings[17], null, PathFinder.getPathToPkillExe());
            ProcessUtil.kill(strings[20], null, PathFinder.getPathToPkillExe());

        } catch (Exception ex) {
            logger.debug(strings[21] + AGSIPUtil.getFQLocalHost());
            logger.debug(ex);
            throw new AdminException(ex);
        }
        return State.STOPPED;
    }

    @Override
    public State status() throws AdminException {
        try {
            if (isStopped()) {
                return State.STOPPED;
            }
        } catch (AdminException ex) {
            throw ex;
        }
        return State.STARTED;
    }

    private void runStartScript() throws AdminException {
        try {
            // Runs the start script from startDir with one argument and the shared env. Its whole
            // output is buffered in memory and logged once the process ends.
            startBuilder = ProcessUtil.generateShellProcessBuilder(erlangBinDir, startDir, new String[]{strings[22]}, env);
            logger.debug(startBuilder.command().toString());
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ProcessUtil.waitForProcessExec(startBuilder, output);
            String str = new String(output.toByteArray());
            logger.debug(str);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.debug(ex);
            throw new AdminException(ex);
        }
    }

    /**
     * Unlike the other run methods, this one and runJoinScript rethrow the original exception
     * instead of wrapping it, and they discard their output.
     */
    private void runSetupScript() throws Exception {
        try {
            setupBuilder = ProcessUtil.generateShellProcessBuilder(erlangBinDir, commandDir, new String[]{strings[41]}, env);
            logger.debug(setupBuilder.command().toString());
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ProcessUtil.waitForProcessExec(setupBuilder, output);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.debug(ex);
            throw ex;
        }
    }

    private void runJoinScript() throws Exception {
        try {
            joinBuilder = ProcessUtil.generateShellProcessBuilder(erlangBinDir, commandDir, new String[]{strings[14]}, env);
            logger.debug(joinBuilder.command().toString());
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ProcessUtil.waitForProcessExec(joinBuilder, output);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.debug(ex);
            throw ex;
        }
    }

    private void runEnableScript() throws AdminException {
        try {
            enableBuilder = ProcessUtil.generateShellProcessBuilder(erlangBinDir, commandDir, new String[]{strings[24], strings[25]}, env);
            logger.debug(enableBuilder.command().toString());
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ProcessUtil.waitForProcessExec(enableBuilder, output);
            String str = new String(output.toByteArray());
            logger.debug(str);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.debug(ex);
            throw new AdminException(ex);
        }
    }

    private void runConfigScript() throws AdminException {
        try {
            // The user value is read from a nested object in json and passed as a command
            // argument; a missing key raises JSONException, which becomes an AdminException.
            String user = json.getJSONObject(strings[28]).getString(strings[27]);
            configBuilder = ProcessUtil.generateShellProcessBuilder(erlangBinDir, commandDir, new String[]{strings[26], user}, env);
            logger.debug(configBuilder.command().toString());
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ProcessUtil.waitForProcessExec(configBuilder, output);
            String str = new String(output.toByteArray());
            logger.debug(str);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.debug(ex);
            throw new AdminException(ex);
        }

    }

    private void runNodeScript() throws AdminException {
        try {
            // Two values are read from nested json objects and passed after the command name in
            // this order.
            String tag = json.getJSONObject(strings[4]).getString(strings[1]);
            String vhost = json.getJSONObject(strings[2]).getString(strings[3]);
            nodeBuilder = ProcessUtil.generateShellProcessBuilder(erlangBinDir, commandDir, new String[]{strings[0], tag, vhost}, env);
            logger.debug(nodeBuilder.command().toString());
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ProcessUtil.waitForProcessExec(nodeBuilder, output);
            String str = new String(output.toByteArray());
            logger.debug(str);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.debug(ex);
            throw new AdminException(ex);
        }
    }

    private void runHostScript() throws AdminException {
        try {
            // The password read from json is passed on the command line as the second argument.
            String pass = json.getJSONObject(strings[55]).getString(strings[53]);
            hostBuilder = ProcessUtil.generateShellProcessBuilder(erlangBinDir, commandDir, new String[]{strings[54], pass, strings[52]}, env);
            logger.debug(hostBuilder.command().toString());
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ProcessUtil.waitForProcessExec(hostBuilder, output);
            String str = new String(output.toByteArray());
            logger.debug(str);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.debug(ex);
            throw new AdminException(ex);
        }
    }

    private void runPortScript() throws AdminException {
        try {
            String maxvhosts = json.getJSONObject(strings[64]).getString(strings[60]);
            // Seven arguments in fixed order, with the literal "/" third and the json value
            // fourth.
            portBuilder = ProcessUtil.generateShellProcessBuilder(erlangBinDir, commandDir, new String[]{strings[66], strings[62], "/", maxvhosts, strings[61], strings[63], strings[65]}, env);
            logger.debug(portBuilder.command().toString());
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ProcessUtil.waitForProcessExec(portBuilder, output);
            String str = new String(output.toByteArray());
            logger.debug(str);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.debug(ex);
            throw new AdminException(ex);
        }
    }

    private void runRestartScript() throws AdminException {
        try {
            // Runs from erlangDir rather than commandDir, unlike the other setup commands.
            epmdBuilder = ProcessUtil.generateShellProcessBuilder(erlangBinDir, erlangDir, new String[]{strings[68], strings[67]}, env);
            logger.debug(epmdBuilder.command().toString());
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ProcessUtil.waitForProcessExec(epmdBuilder, output);
            String str = new String(output.toByteArray());
            logger.debug(str);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.debug(ex);
            throw new AdminException(ex);
        }
    }

    private boolean isReachable(String addr) throws Exception {
        List<String> orgList = null;
        try {
            // The status command is built fresh on each call, and the peer argument is appended to
            // a copy of its list so the original list can be restored in finally.
            clusterBuilder = ProcessUtil.generateShellProcessBuilder(erlangBinDir, commandDir, new String[]{strings[32]}, env);

            orgList = clusterBuilder.command();
            logger.debug(clusterBuilder.command().toString());

            List<String> cmdCheck = new ArrayList<>();
            cmdCheck.addAll(orgList);
            // The peer address is appended to a table prefix to form a single argument.
            cmdCheck.add(strings[30] + addr);
            logger.debug(cmdCheck.toString());
            clusterBuilder.command(cmdCheck);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ProcessUtil.waitForProcessExec(clusterBuilder, output);
            String str = new String(output.toByteArray());
            // This marker is checked first and wins: if the output contains it, the peer is
            // unreachable even when other markers also appear.
            if (str.contains(strings[38])) {
                return false;
            }

            // When this marker appears, a second command is run with the peer address and the
            // local host name. The status check is then repeated, and the peer counts as reachable
            // only if the new output contains the expected marker.
            if (str.contains(strings[29])) {
                String fqHostName = AGSIPUtil.getFQLocalHost();
                ProcessBuilder builder = ProcessUtil.generateShellProcessBuilder(erlangBinDir, commandDir, new String[]{strings[37], strings[35] + addr, strings[40], strings[34] + fqHostName}, env);
                logger.debug(String.format(strings[36], addr, fqHostName));
                output = new ByteArrayOutputStream();
                ProcessUtil.waitForProcessExec(builder, output);
                str = new String(output.toByteArray());

                // retry status check
                output = new ByteArrayOutputStream();
                // The retry reuses clusterBuilder, which still has the peer argument appended.
                ProcessUtil.waitForProcessExec(clusterBuilder, output);
                str = new String(output.toByteArray());
                if (!str.contains(strings[39])) {
                    logger.debug(strings[33] + addr);
                } else {
                    return true;
                }
            } else if (str.contains(strings[31])) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.debug(ex.getMessage());
            throw ex;
        } finally {
            // Restores the builder's command list to the list before the peer argument was added.
            if (orgList != null) {
                clusterBuilder.command(orgList);
            }
        }
        return false;
    }

    /**
     * Returns a new, empty, mutable list on each call.
     */
    private List<String> newCommandList() {
        return new ArrayList<>();
    }

    // true when the monitor released the latch within 45 seconds
    private boolean waitForPort() throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        final Timer timer = new Timer();
        try {
            // The monitor runs immediately and then every 5000 ms. Within the 45-second await it
            // gets about nine or ten runs to count down the latch.
            timer.scheduleAtFixedRate(new RabbitMQCrashMonitor(this, latch), 0, 5000);
        } catch (Exception e) {
            // If scheduling fails, an SSL_PORT that is not available is taken as success, matching
            // the latch result.
            return !IPUtil.isPortAvailable(SSL_PORT);
        }
        boolean r = latch.await(45, TimeUnit.SECONDS);
        // Cancelling stops the timer thread whether or not the latch was released.
        timer.cancel();
        return r;
    }

    final boolean isStopped() throws AdminException {
        try {
            // Stores the status builder in a field that checkStatusStarted reuses.
            statusBuilder = ProcessUtil.generateShellProcessBuilder(erlangBinDir, commandDir, new String[]{strings[15]}, env);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ProcessUtil.waitForProcessExec(statusBuilder, output);
            String str = new String(output.toByteArray());
            // The broker counts as stopped only when the status output contains this marker; any
            // other output means running.
            if (!str.contains(strings[16])) {
                return false;
            }
        } catch (Exception ex) {
            throw new AdminException(ex);
        }
        return true;
    }

    private boolean checkStatusStarted() throws AdminException {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Reruns the command left in statusBuilder by the last isStopped call. Any exception
            // here yields false instead of propagating.
            ProcessUtil.waitForProcessExec(statusBuilder, output);
            String str = new String(output.toByteArray());
            if (str.contains(strings[51])) {
                return false;
            }
        } catch (Exception ex) {
            new AdminException(ex);
            return false;
        }
        return true;
    }

    private void cleanupBeforeStart() throws Exception {
        try {
            // Stops the broker only when it reports running. Errors from the check or the stop
            // abort before any deletion.
            if (!isStopped()) {
                stop();
            }
        } catch (Exception ex) {
            throw ex;
        }
        // On Windows the log directory is deleted, elsewhere the data directory. rabbitLogDir is
        // null off Windows, so each branch only uses a path that was set.
        if (OSUtil.isWindows()) {
            FileUtil.deleteDir(rabbitLogDir);
        } else {
            FileUtil.deleteDir(rabbitDataDir);
        }
    }

    // NOTE: Not used now
    private State recoverState() throws Exception {
        // restart when it is stopped
        if (isStopped()) {
            runStartScript();
        } else {
            // A broker that is already running is left alone and UNKNOWN is returned.
            return State.UNKNOWN;
        }
        // After the start, if waitForPort reports success, the broker is cleaned and started
        // again. A second success returns STOPPED without the cluster step.
        if (waitForPort()) {
            cleanupBeforeStart();
            runStartScript();

            if (waitForPort()) {
                logger.debug(strings[58] + AGSIPUtil.getFQLocalHost());
                return State.STOPPED;
            }
        }

        // re-join cluster when there is more than one machine
        ServerMachine[] machines = SiteManager.getInstance().getServerMachineManager().getAllServerMachines();
        // Same peer probe and join sequence as in start, run only for sites with more than one
        // machine.
        if (machines.length > 1) {
            runSetupScript();

            for (ServerMachine sm : machines) {
                if (AGSIPUtil.getFQLocalHost().equals(sm.getMachineName())) {
                    continue;
                }
                // stop at the first reachable machine
                if (isReachable(sm.getMachineName())) {
                    logger.debug(AGSIPUtil.getFQLocalHost() + strings[57] + sm.getMachineName());
                    break;
                }
            }
            runJoinScript();
        }

        logger.debug(strings[59]);
        return State.STARTED;
    }

    static {
        erlangBinDirName = decode(decodeChars(")u`\""));
        rabbitHomeDir = decode(decodeChars("(vk.f.zx"));
        // string table
        strings = new String[]{
                decode(decodeChars(";sm\023z)r{")), decode(decodeChars("/dl>")), decode(decodeChars("*ef<j(c`)|")),
                decode(decodeChars("*vz?x5em")), decode(decodeChars("*ef<j(c`)|")), decode(decodeChars("z}f%a?s)8g?7[-m8~}\001^zte9|.r{l`<7")),
                decode(decodeChars("\011ch>{3ynl];uk%{\027F)#az")), decode(decodeChars("<ve?j")), decode(decodeChars("(vk.f.W")),
                decode(decodeChars("\010VK\016F\016ZX\023Z\011RV\000@\024PG\015B\037")), decode(decodeChars("\010VK\016F\016ZX\023A\025SL\002N\027R")), decode(decodeChars("\010VK\016F\016ZX\023Z\011RV\000@\024PG\015B\037")),
                decode(decodeChars("\006K")), decode(decodeChars("\034v` j>7}#/)ch>{zEh.m3cD\035/5y)")), decode(decodeChars(")ch>{\005vy<")),
                decode(decodeChars(")ch8z)")), decode(decodeChars("\037e{#}`")), decode(decodeChars("8rh!!)zy")),
                decode(decodeChars(")cf<")), decode(decodeChars("\011cf<\1773ynl];uk%{\027F)#az")), decode(decodeChars("?gd(")),
                decode(decodeChars("\034v` j>7}#/)cf</\010vk.f.ZXl`47")), decode(decodeChars("wsl8n9\177l(")), decode(decodeChars("\032V[\017H\023DV\004@\027RI")),
                decode(decodeChars(">re){?H|?j(")), decode(decodeChars("=bl?{")), decode(decodeChars(">re){?H|?j(")),
                decode(decodeChars("/dl>")), decode(decodeChars("*ef<j(c`)|")), decode(decodeChars("3yj#a)~z8j4cV/c/d})}")),
                decode(decodeChars("(vk.f.W")), decode(decodeChars("\031{|?{?e`\"hzyf(j")), decode(decodeChars("0x`\"P9{|?{?e")),
                decode(decodeChars("\034v` j>7}#/0x`\"/.\177ll];uk%{\027F)/c/d})}zxol")), decode(decodeChars("(vk.f.W")), decode(decodeChars("(vk.f.W")),
                decode(decodeChars("\033db%a=7,?/.x)*`(pl8/3czl|.ve)/9{|?{?e)!j7ul>/\177d")), decode(decodeChars("wy")), decode(decodeChars("/yh.c?7}#/*r{*`(z)-azxy)};c`#a")),
                decode(decodeChars("\031{|?{?e`\"hzyf(j")), decode(decodeChars("<x{+j.Hj z)cl>P4xm)")), decode(decodeChars(")cf<P;gy")),
                decode(decodeChars("3s")), decode(decodeChars("\032V[\017H\023DV\004@\027RI")), decode(decodeChars("\033GY\010N\016V")),
                decode(decodeChars("\032V[\017H\023DV\004@\027RI")), decode(decodeChars("\032V[\017H\023DV\004@\027RI")), decode(decodeChars("\010vk.f.ZX")),
                decode(decodeChars("\010vk.f.ZX")), decode(decodeChars("\032V[\017H\023DV\004@\027RI")), decode(decodeChars("\033GY\010N\016V")),
                decode(decodeChars("\037e{#}`")), decode(decodeChars(";sd%a3d}>n.x{")), decode(decodeChars("/dl>")),
                decode(decodeChars(")r}\023z)r{\023{;pz")), decode(decodeChars("*ef<j(c`)|")), decode(decodeChars("*ef:f>r{")),
                decode(decodeChars("z}f%a?s)8g?7[-m8~}\001^zte9|.r{l`<7")), decode(decodeChars("\034v` j>7}#/(rj#y?e)\036n8u`8B\0137f\"/")), decode(decodeChars("\010vk.f.ZXl}?tf:j(rm")),
                decode(decodeChars("/dl>")), decode(decodeChars("t=")), decode(decodeChars("wg")),
                decode(decodeChars("t=")), decode(decodeChars("*ef<j(c`)|")), decode(decodeChars("t=")),
                decode(decodeChars(")r}\023\177?ed%|)~f\"|")), decode(decodeChars("(vk.f.zx\023b;yh+j7rg8")), decode(decodeChars("?yh.c?"))
        };

        // All paths except javaHomeDir and rabbitLogDir are resolved under the runtime directory
        // and made absolute at class load.
        rabbitConfigDir = Paths.get(PathFinder.getRuntimeDir(false),
                decode(decodeChars("(vk.f.zx")), decode(decodeChars("?ee-a="))).toAbsolutePath().toString();
        epmdDataDir = Paths.get(PathFinder.getRuntimeDir(false),
                decode(decodeChars("(vk.f.zx")), decode(decodeChars("?cj")), decode(decodeChars("(vk.f.zx")),
                decode(decodeChars("(vk.f.zxbl5yo"))).toAbsolutePath().toString();
        rabbitRuntimeDir = Paths.get(PathFinder.getRuntimeDir(false),
                decode(decodeChars("(vk.f.zx"))).toAbsolutePath().toString();
        erlangBinDir = Paths.get(PathFinder.getRuntimeDir(false),
                decode(decodeChars("(vk.f.zx")), decode(decodeChars(")u`\""))).toAbsolutePath().toString();
        arcgisEtcDir = Paths.get(PathFinder.getRuntimeDir(false),
                decode(decodeChars("(vk.f.zx")), decode(decodeChars("?ee-a=")), decode(decodeChars("8~g"))).toAbsolutePath().toString();
        javaHomeDir = Paths.get(PathFinder.getArcGISHomeDir(),
                decode(decodeChars("<eh!j-x{'")), decode(decodeChars("(bg8f7r")), decode(decodeChars("(vk.f.zx")),
                decode(decodeChars("?ee-a=")), decode(decodeChars("6~k"))).toAbsolutePath().toString();
        // Evaluated only on Windows, where it is rooted at an environment variable; on other
        // systems the field is null.
        rabbitLogDir = !OSUtil.isWindows() ? null : Paths.get(System.getenv(decode(decodeChars("\033GY\010N\016V"))),
                decode(decodeChars("\010vk.f.ZX")), decode(decodeChars(">u"))).toAbsolutePath().toString();
        rabbitDataDir = Paths.get(rabbitRuntimeDir,
                decode(decodeChars(",v{")), decode(decodeChars("6~k")), decode(decodeChars("(vk.f.zx")),
                decode(decodeChars("7yl?f;"))).toAbsolutePath().toString();
        rabbitHomeDirName = Paths.get(PathFinder.getRuntimeDir(false),
                decode(decodeChars("(vk.f.zx")), decode(decodeChars("?cj")), decode(decodeChars("(vk.f.zx")),
                decode(decodeChars("(vk.f.zxaj4a'/`4q"))).toAbsolutePath().toString();
        rabbitConfigDirName = Paths.get(PathFinder.getRuntimeDir(false),
                decode(decodeChars("(vk.f.zx")), decode(decodeChars("?cj")), decode(decodeChars("(vk.f.zx")),
                decode(decodeChars("(vk.f.zxbl5yo"))).toAbsolutePath().toString();

        // env is rebuilt here with OS-specific entries, and the script-path fields are reset to
        // null before being assigned below.
        env = new HashMap<>();
        startDir = null;
        commandDir = null;
        erlangDir = null;
        // Exceptions while filling env or building script paths are only logged, so class loading
        // still succeeds with incomplete state.
        try {
            // process environment
            if (OSUtil.isWindows()) {
                env.put(decode(decodeChars("\037EE\015A\035HA\003B\037")), rabbitConfigDir);
                env.put(decode(decodeChars("\010VK\016F\016ZX\023L\025YO\005H\005Q@\000J")), epmdDataDir);
                env.put(decode(decodeChars("\037EE\023J\012ZM\023_\025E]")), decode(decodeChars("h ;{=")));
                env.put(decode(decodeChars("\010VK\016F\016ZX\023K\023D]\023_\025E]")), decode(decodeChars("h ;{<")));
                env.put(decode(decodeChars("\010VK\016F\016ZX\023A\025SL\002N\027R")), decode(decodeChars("(vk.f.W")) + AGSIPUtil.getFQLocalHost());
            } else {
                // On non-Windows systems two inherited variables are extended by appending a colon
                // and an extra directory.
                env.put(decode(decodeChars("\012V]\004")), System.getenv(decode(decodeChars("\012V]\004"))) + ":" + arcgisEtcDir);
                env.put(decode(decodeChars("\026SV\000F\030EH\036V\005GH\030G")), System.getenv(decode(decodeChars("\026SV\000F\030EH\036V\005GH\030G"))) + ":" + javaHomeDir);
                env.put(decode(decodeChars("\037EE\023J\012ZM\023_\025E]")), decode(decodeChars("h ;{=")));
                env.put(decode(decodeChars("\010VK\016F\016ZX\023K\023D]\023_\025E]")), decode(decodeChars("h ;{<")));
                env.put(decode(decodeChars("\010VK\016F\016ZX\023A\025SL\002N\027R")), decode(decodeChars("(vk.f.W")) + AGSIPUtil.getFQLocalHost());
            }

            // script paths
            if (OSUtil.isWindows()) {
                // Each script path is erlangBinDir plus a file name that differs between Windows
                // and other systems.
                startDir = erlangBinDir + File.separator + decode(decodeChars("(vk.f.zxa|?e\177)}tuh8"));
            } else {
                startDir = erlangBinDir + File.separator + decode(decodeChars("(vk.f.zxa|?e\177)}"));
            }
            if (OSUtil.isWindows()) {
                commandDir = erlangBinDir + File.separator + decode(decodeChars("(vk.f.zx/{69k-{"));
            } else {
                commandDir = erlangBinDir + File.separator + decode(decodeChars("(vk.f.zx/{6"));
            }
            if (OSUtil.isWindows()) {
                erlangDir = erlangBinDir + File.separator + decode(decodeChars("(vk.f.zxa\1776bn%a)9k-{"));
            } else {
                erlangDir = erlangBinDir + File.separator + decode(decodeChars("(vk.f.zxa\1776bn%a)"));
            }
        } catch (Exception ex) {
            logger.debug(ex);
        }
        // Created last in the block, so start can use it once class initialization finishes.
        lock = new ReentrantLock();
    }

    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            // Single-character input gets an extra XOR with 0xf before decode applies key 90 at
            // index 0, a combined mask of 85. Longer input is returned unchanged.
            chars[0] ^= 0xf;
        }
        return chars;
    }

    /**
     * Each char is XORed in place with a key chosen by its index modulo 5, cycling 90, 23, 9, 76,
     * 15. For example, index 7 gives 7 % 5 = 2 and key 9. Applying the same XOR again restores the
     * input.
     */
    private static String decode(char[] chars) {
        for (int idx = 0; idx < chars.length; idx++) {
            int key;
            switch (idx % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 15;
                    break;
            }
            chars[idx] = (char) (chars[idx] ^ key);
        }
        // intern makes equal table entries share one String instance.
        return new String(chars).intern();
    }
}
