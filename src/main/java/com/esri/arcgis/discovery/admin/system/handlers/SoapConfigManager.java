/*
 * Posts an admin token to a rebuilt admin URL, either on every server machine of the site or only
 * on the one for this host, and logs the outcome under the SOAP-handler log codes. Each request is
 * a ClearCacheTask, and the tasks run through CallableUtil with a 180-second timeout. A task that
 * fails on the primary URL retries a complement URL. If that retry fails with an I/O cause, the
 * task flags the node for synchronization and completes. Other failures are collected and logged
 * as one warning, and a clean run logs a debug entry. URL fragments and task messages come from
 * tables that static blocks decode at class load.
 */
package com.esri.arcgis.discovery.admin.system.handlers;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SoapConfigManager {
    /**
     * Both public methods pass this to CallableUtil.execute together with TimeUnit.SECONDS.
     */
    private static final long timeoutSeconds = 180;
    public static final String SERVICES_DIRECTORY_ENABLE_KEY = "servicesDirectoryEnabled";

    /**
     * Builds one task per machine known to the site's ServerMachineManager, runs them as a batch
     * and waits on every future. An exception raised anywhere inside the try, including during
     * token generation or scheduling, is logged as a warning and not rethrown.
     */
    public static void clearSoapCache() throws Exception {
        StringBuffer errors = new StringBuffer();
        Logger adminLogger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
                PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
        try {

            SiteManager siteManager = SiteManager.getInstance();
            ServerMachineManager serverMachineManager = siteManager.getServerMachineManager();
            ServerMachine[] serverMachines = serverMachineManager.getAllServerMachines();
            // With no machines, the method returns before logging anything, so it records neither
            // success nor failure.
            if (serverMachines.length <= 0) {
                return; // There are no servers.
            }
            // Generate an admin token from the config store
            String adminToken = AdminTokenUtil.generateAdminToken(serverMachineManager.getConfigStore());
            List<Callable<Void>> clearCacheTasks = new ArrayList<Callable<Void>>();
            for (ServerMachine serverMachine : serverMachines) {
                String url = serverMachine.getAdminURL();
                // Two rewrites are applied in order: templates[3] becomes templates[5], then
                // templates[4] becomes the machine name. The second replace works on the result of
                // the first, so it also sees any text the first one inserted.
                url = url.replace(urlTemplates[3], urlTemplates[5]);
                url = url.replace(urlTemplates[4], serverMachine.getMachineName());

                // No extra parameters are passed, so the request body carries only the token.
                ClearCacheTask clearCacheTask = new ClearCacheTask(url, null, adminToken);
                clearCacheTasks.add(clearCacheTask);
            } // for each server machine in the array
            // This is always true here, because the empty case returned above.
            if (!clearCacheTasks.isEmpty()) {
                List<Future<Void>> futures = CallableUtil.execute(clearCacheTasks, timeoutSeconds, TimeUnit.SECONDS);
                for (Future<Void> future : futures) {
                    try {
                        // get rethrows a task's failure. Failures that ExceptionUtil.contains
                        // links to IOException are skipped, in line with the task treating I/O
                        // errors as an unreachable node. Each other failure adds one line to
                        // errors.
                        future.get();
                    } catch (Exception e) {
                        if (!ExceptionUtil.contains(e, IOException.class)) {
                            errors.append(e.getLocalizedMessage() + "\n");
                        }
                    }
                }
            }

        } catch (Exception e) {
            adminLogger.log(com.esri.arcgis.discovery.logging.Level.WARNING,
                    AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER, e);
            return;
        }

        // This is reached only when the try block completes, and each collected message sits on
        // its own line.
        if (errors.length() > 0) {
            adminLogger.log(com.esri.arcgis.discovery.logging.Level.WARNING,
                    AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER, errors.toString());
        } else {
            adminLogger.log(com.esri.arcgis.discovery.logging.Level.DEBUG,
                    AgsadminLogCode.SOAP_HANDLER_REINITIALIZED);
        }
    }

    /**
     * Follows the same flow as clearSoapCache, but only for the machine the config store returns
     * for this host's fully qualified name from AGSIPUtil.getFQLocalHost. There is no empty check.
     * A lookup that yields no usable machine fails inside the try and is logged as a warning.
     */
    public static void clearSoapCacheLocal() throws Exception {
        StringBuffer errors = new StringBuffer();
        Logger adminLogger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
                PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
        try {
            SiteManager siteManager = SiteManager.getInstance();
            ConfigStore configStore = siteManager.getConfigStore();
            ServerMachine serverMachine = siteManager.getConfigStore().getServerMachine(AGSIPUtil.getFQLocalHost());

            // Generate an admin token from the config store
            String adminToken = AdminTokenUtil.generateAdminToken(configStore);
            List<Callable<Void>> clearCacheTasks = new ArrayList<Callable<Void>>();
            String url = serverMachine.getAdminURL();
            // Templates [2], [1] and [0] are decoded from the same literals as [3], [5] and [4].
            // The rewritten URL is therefore built the same way clearSoapCache builds it for this
            // machine.
            url = url.replace(urlTemplates[2], urlTemplates[1]);
            url = url.replace(urlTemplates[0], serverMachine.getMachineName());

            ClearCacheTask clearCacheTask = new ClearCacheTask(url, null, adminToken);
            clearCacheTasks.add(clearCacheTask);

            // The list always holds a single task here, so it goes through the same execution and
            // error-collection path as the site-wide version.
            if (!clearCacheTasks.isEmpty()) {
                List<Future<Void>> futures = CallableUtil.execute(clearCacheTasks, timeoutSeconds, TimeUnit.SECONDS);
                for (Future<Void> future : futures) {
                    try {
                        future.get();
                    } catch (Exception e) {
                        if (!ExceptionUtil.contains(e, IOException.class)) {
                            errors.append(e.getLocalizedMessage() + "\n");
                        }
                    }
                }
            }

        } catch (Exception e) {
            adminLogger.log(com.esri.arcgis.discovery.logging.Level.WARNING,
                    AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER, e);
            return;
        }

        if (errors.length() > 0) {
            adminLogger.log(com.esri.arcgis.discovery.logging.Level.WARNING,
                    AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER, errors.toString());
        } else {
            adminLogger.log(com.esri.arcgis.discovery.logging.Level.DEBUG,
                    AgsadminLogCode.SOAP_HANDLER_REINITIALIZED);
        }
    }

    /**
     * Sends one POST of the admin token, plus any extra parameters, to one URL. call returns null
     * because only success or failure matters to the callers.
     */
    static class ClearCacheTask implements Callable<Void> {
        private String adminToken = null;
        String url;
        /**
         * Both callers pass null. When the map is non-empty, its entries are merged after the
         * token and can replace the token entry.
         */
        Map<String, String> requestParameters = null;
        /**
         * Each task creates its own admin logger when it is constructed.
         */
        Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
                PathFinder.getDefaultStatsDir());

        public ClearCacheTask(String url, Map<String, String> requestParameters, String adminToken) {
            this.adminToken = adminToken;
            this.requestParameters = requestParameters;
            this.url = url;
        }

        @Override
        public Void call() throws Exception {
            // A fresh map is built on each call, so requestParameters itself is never changed.
            Map<String, String> params = new HashMap<String, String>();
            params.put(messages[1], adminToken);

            if (requestParameters != null && requestParameters.size() > 0)
                params.putAll(requestParameters);

            try {
                // Any failure here, not only an I/O one, moves on to the complement URL from
                // HttpUtil.getAdminUrlComplement.
                HttpUtil.postPropsToURL(url, params, null, null);
            } catch (Exception e) {
                logger.debug(messages[0] + url + ".");
                String fallbackUrl = HttpUtil.getAdminUrlComplement(url);
                try {
                    logger.debug(messages[2] + fallbackUrl + ".");
                    HttpUtil.postPropsToURL(fallbackUrl, params, null, null);
                } catch (Exception urlException) {
                    // Only a fallback failure with an I/O cause is absorbed. Any other exception
                    // propagates out of call and surfaces from the future.
                    markNodeUnreachable(urlException, fallbackUrl);
                }
            }
            return null;
        }

        /**
         * Uses the host of the fallback URL as the node name. Sets that node's synchronize flag to
         * true through the site's ServerMachineManager, then logs a NODE_UNREACHABLE warning, and
         * the task ends normally. An exception without an IOException cause is rethrown unchanged.
         */
        private void markNodeUnreachable(Exception e, String fallbackUrl) throws Exception {
            if (ExceptionUtil.contains(e, IOException.class)) {
                ServerMachineManager serverMachineManager = SiteManager.getInstance().getServerMachineManager();
                String nodeName = HttpUtil.getHost(fallbackUrl);
                serverMachineManager.setSynchronizeFlag(true, nodeName);
                logger.debug(e);
                logger.debug(messages[3] + fallbackUrl + ".");
                logger.log(com.esri.arcgis.discovery.logging.Level.WARNING,
                        AgsadminLogCode.NODE_UNREACHABLE_WARN.params(nodeName));
            } else {
                throw e;
            }
        }

        /**
         * Holds the first string the static block below decodes.
         */
        private static final String defaultLabel;
        /**
         * Four entries. Entries [0] and [2] prefix the primary-URL and fallback-URL debug lines,
         * and [1] is the parameter name for the admin token. Entry [3] prefixes the debug line for
         * an unreachable node.
         */
        private static final String[] messages;

        // Decodes the XOR-masked label and messages
        static {
            String[] decoded = new String[4];
            String[] target = decoded;
            int slot = 0;
            String encoded = "e?F\012DU\021d2\001";
            String label = null;
            // Step 3 runs first and stores label. Each later step stores one slot and loads the
            // next literal, in the order -1, 0, 1, 2, which fills messages[0] to [3] and stops
            // after case 2.
            int step = 3;
            decode: while (true) {
                int current = step;
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                int pos = 0;
                int limit = length;
                char[] buffer = chars;
                int done;
                // A one-char literal is masked right away, while longer ones start with the end
                // check, which fails at pos 0.
                if (length <= 1) {
                    done = 0;
                } else {
                    done = 1;
                }
                while (true) {
                    if (done == 0) {
                        char[] work = buffer;
                        int at = pos;
                        while (true) {
                            char c = work[at];
                            int mask;
                            // Uses its own five keys, picked by pos mod 5. Each char is XORed
                            // exactly once, so every literal is decoded a single time.
                            switch (pos % 5) {
                                case 0:
                                    mask = 54;
                                    break;
                                case 1:
                                    mask = 112;
                                    break;
                                case 2:
                                    mask = 7;
                                    break;
                                case 3:
                                    mask = 90;
                                    break;
                                default:
                                    mask = 100;
                                    break;
                            }
                            work[at] = (char) (c ^ mask);
                            pos++;
                            // limit is the literal's length and is nonzero, so one char is masked
                            // per pass before control returns to the end check.
                            if (limit != 0) {
                                break;
                            }
                            work = buffer;
                            at = limit;
                        }
                        done = 1;
                        continue;
                    }
                    // This runs after the last char is masked. intern makes equal decoded strings
                    // share one instance.
                    if (limit <= pos) {
                        String value = new String(buffer).intern();
                        switch (current) {
                            case 0:
                                target[slot] = value;
                                target = decoded;
                                slot = 2;
                                encoded = "d\025s(\035_\036`z\023_\004oz";
                                step = 1;
                                continue decode;
                            case 1:
                                target[slot] = value;
                                target = decoded;
                                slot = 3;
                                encoded = "{\021u1\015X\027'.\014SPj;\007^\031i?DP\037uz\027O\036d2\026Y\036n \005B\031h4_\026\031sz\007W\036i5\020\026\022bz\026S\021d2\001RPf.D";
                                step = 2;
                                continue decode;
                            case 2:
                                target[slot] = value;
                                break decode;
                            case 3:
                                label = value;
                                encoded = "p\021n6\001RPs5DU\034b;\026\026\004o?DU\021d2\001\026\021sz";
                                step = -1;
                                continue decode;
                            default:
                                target[slot] = value;
                                target = decoded;
                                slot = 1;
                                encoded = "B\037l?\012";
                                step = 0;
                                continue decode;
                        }
                    }
                    done = 0;
                }
            }
            defaultLabel = label;
            messages = decoded;
        }
    }

    /**
     * Six fragments used in three roles: a search text ([2]/[3]), its replacement ([1]/[5]), and a
     * text replaced by the machine name ([0]/[4]).
     */
    private static final String[] urlTemplates;

    // Decodes the XOR-masked URL parts
    static {
        String[] decoded = new String[6];
        String[] target = decoded;
        int slot = 0;
        String encoded = "\037\030P\020+\015\033T=\"\011\020L";
        // Steps -1 through 4 fill slots 0 to 5. Each of the three literals is loaded twice, and
        // masking depends only on char position, so [0] equals [4], [1] equals [5] and [2] equals
        // [3].
        int step = -1;
        decode: while (true) {
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int done;
            if (length <= 1) {
                done = 0;
            } else {
                done = 1;
            }
            while (true) {
                if (done == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int mask;
                        // The key depends only on the char index, so the same literal always
                        // decodes to the same string.
                        switch (pos % 5) {
                            case 0:
                                mask = 100;
                                break;
                            case 1:
                                mask = 117;
                                break;
                            case 2:
                                mask = 49;
                                break;
                            case 3:
                                mask = 115;
                                break;
                            default:
                                mask = 67;
                                break;
                        }
                        work[at] = (char) (c ^ mask);
                        pos++;
                        // The length is nonzero here, so the inner loop exits after masking a
                        // single char.
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    done = 1;
                    continue;
                }
                // When every char is masked, current decides which slot gets the string and which
                // literal is loaded next.
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[slot] = value;
                            target = decoded;
                            slot = 2;
                            encoded = "K\024U\036*\012";
                            step = 1;
                            continue decode;
                        case 1:
                            target[slot] = value;
                            target = decoded;
                            slot = 3;
                            encoded = "K\024U\036*\012";
                            step = 2;
                            continue decode;
                        case 2:
                            target[slot] = value;
                            target = decoded;
                            slot = 4;
                            encoded = "\037\030P\020+\015\033T=\"\011\020L";
                            step = 3;
                            continue decode;
                        case 3:
                            target[slot] = value;
                            target = decoded;
                            slot = 5;
                            encoded = "K\006T\0015\015\026T\000l\007\031T\0221'\024R\033&[\030P\020+\015\033T=\"\011\020\014\010.\005\026Y\032-\001;P\036&\031";
                            step = 4;
                            continue decode;
                        case 4:
                            target[slot] = value;
                            break decode;
                        default:
                            target[slot] = value;
                            target = decoded;
                            slot = 1;
                            encoded = "K\006T\0015\015\026T\000l\007\031T\0221'\024R\033&[\030P\020+\015\033T=\"\011\020\014\010.\005\026Y\032-\001;P\036&\031";
                            step = 0;
                            continue decode;
                    }
                }
                done = 0;
            }
        }
        // Published only after all six slots are set, before either public method can run.
        urlTemplates = decoded;
    }

}
