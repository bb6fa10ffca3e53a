/*
 * Periodically prunes the node agent's log home directory. On each run it caps the number of
 * entries in one subdirectory by deleting the oldest ones, and it deletes files older than a day
 * limit in two other subdirectories. load() reads both limits from the logger's config and may
 * override the run interval from the plugin properties. start() registers a listener that replaces
 * both limits whenever the log service config changes, and stop() unregisters it. run() reads the
 * fields on every call, so new limits apply from the next run, and a limit below zero disables
 * that pruning step.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.logs.LogManager;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPeriodicTask;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.management.AttributeChangeNotification;
import javax.management.Notification;
import javax.management.NotificationListener;

public class LogFileLimiter extends NodeAgentPeriodicTask implements NodeAgentPlugin {

    /**
     * Starts at -1, which disables age-based deletion in run(); replaced in load() and again by
     * the config listener.
     */
    private int maxLogFileAge = -1;
    /**
     * A value below zero disables the count trim; otherwise the trimmed directory is cut back to
     * this many entries.
     */
    private int maxErrReportFileCount = 10;
    /**
     * Minutes between runs, reported through getPeriodicInterval(); one day unless load() finds an
     * override in the properties.
     */
    private long periodicInterval = oneDayInMinutes;
    private Logger logger;
    private static final long oneDayInMinutes = TimeUnit.DAYS.toMinutes(1); // 1 day

    /**
     * Non-null only between start() and stop(); stop() checks it to decide whether there is a
     * listener to unregister.
     */
    private NotificationListener configListener = null;

    private static final String[] messages ={
        decrypt("\031O1t\0078N}w\0321O.+S\006"),
        decrypt("\033C1tS9E8bS3E)1\026%C.eI}"),
        decrypt("\031O1t\0074D:1\0341N8b\007}L4}\026."),
        decrypt("\021E:W\0321O\021x\0364^8c"),
        decrypt("\031O1t\0074D:1\0341N}w\0321O}"),
        decrypt("\031O1t\0074D:1\0341N}w\0321O.1\0323\012"),
        decrypt("sF>z"),
        decrypt("}L4}\026.\012*x\0371\012?tS9O1t\0078N}w\0012G}"),
        decrypt("\011X4|\0364D:1\0274X8r\0072X$1"),
        decrypt("-O/x\0349C>X\035)O/g\0221"),
        decrypt("0K%]\034:l4}\026\034M8,"),
        decrypt("0K%T\001/x8a\034/^\033x\0378i2d\035)\027"),
        decrypt("-O/x\0349C>X\035)O/g\0221"),
        decrypt(".O/g\026/"),
        decrypt("8X/~\001/O-~\001)Y"),
        decrypt(".O/g\032>O."),
    };

    // XOR each character with a five-character key
    private static String decrypt(String toDecrypt) {
        char[] chars = toDecrypt.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // The key repeats every five characters, so position i uses key character i % 5; XOR
            // is its own inverse, so the same routine turns an encoded string back into text.
            switch (i % 5) {
                case 0:
                    c ^= ']';
                    break;
                case 1:
                    c ^= '*';
                    break;
                case 2:
                    c ^= ']';
                    break;
                case 3:
                    c ^= '\021';
                    break;
                default:
                    c ^= 's';
            }
            chars[i] = c;
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    // same scheme as decrypt(), with the key used for the config listener's messages
    private static String decryptListenerMessage(String toDecrypt) {
        char[] chars = toDecrypt.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    c ^= 'o';
                    break;
                case 1:
                    c ^= '\030';
                    break;
                case 2:
                    c ^= '\013';
                    break;
                case 3:
                    c ^= '\020';
                    break;
                default:
                    c ^= 'q';
            }
            chars[i] = c;
        }
        return new String(chars).intern();
    }

    /**
     * Accepts entries last modified strictly more than maxAgeDays days before the filter was
     * created. With maxAgeDays 7 and creation time T, an entry modified at T minus 8 days is
     * accepted, while one at T minus 6 days or exactly T minus 7 days is kept.
     */
    private class AgeFileFilter implements FileFilter {

        private final int maxAgeDays;
        /**
         * Captured once at construction, so every entry in one scan is judged against the same
         * cutoff even if the scan takes a while.
         */
        private long startTimeMillis;

        private AgeFileFilter(int maxAgeDays) {
            this.startTimeMillis = System.currentTimeMillis();
            this.maxAgeDays = maxAgeDays;
        }

        @Override
        public boolean accept(File pathname) {
            // File.lastModified() returns 0 for an entry that cannot be read, so such an entry
            // always counts as old.
            boolean oldFile = pathname.lastModified() < startTimeMillis - TimeUnit.DAYS.toMillis(maxAgeDays);
            return oldFile;
        }

    }

    @Override
    public String getName() {
        return messages[3];
    }

    @Override
    public void load(Map<String, String> properties, final NodeAgentContext context) throws NodeAgentException {
        logger = context.getLogger();
        maxLogFileAge = logger.getConfig().getMaxLogFileAge();
        logger.debug(messages[10] + maxLogFileAge);
        maxErrReportFileCount = logger.getConfig().getMaxErrReportFileCount();
        logger.debug(messages[11] + maxErrReportFileCount);
        if (properties.containsKey(messages[9])) {
            String s = properties.get(messages[12]);
            // Long.parseLong throws NumberFormatException on a non-numeric value, and that
            // exception propagates out of load().
            periodicInterval = Long.parseLong(s);
        }

    }

    @Override
    public void install() throws NodeAgentException {
    }

    @Override
    public void start() throws NodeAgentException {
        // create configListener to be notified when the LogService config changes
        configListener = new NotificationListener() {

            private final String[] listenerMessages ={
                decryptListenerMessage("\002ysU\003\035Jn`\036\035lMy\035\012[de\037\0338hx\020\001\177ntQ\033w+"),
                decryptListenerMessage("\002ys\\\036\010^b|\024.\177n0\022\007yew\024\0138\177\177Q")
            };

            @Override
            public void handleNotification(Notification notification,
                                           Object handback) {

                // Other notification types are ignored; the new attribute value is cast to
                // LogConfig, and both limits are replaced from it.
                if (notification instanceof AttributeChangeNotification) {
                    AttributeChangeNotification attributeChangeNotification =
                        (AttributeChangeNotification) notification;
                    LogConfig newConfig = (LogConfig) attributeChangeNotification.getNewValue();
                    maxLogFileAge = newConfig.getMaxLogFileAge();
                    logger.debug(listenerMessages[1] + maxLogFileAge);
                    maxErrReportFileCount = newConfig.getMaxErrReportFileCount();
                    logger.debug(listenerMessages[0] + maxErrReportFileCount);
                }

            }

        };

        // register configListener with the LogService

        LogService.getLogServiceMXBean(configListener, PathFinder.getEtcDir(false));

    }

    @Override
    public void stop() throws NodeAgentException {

        // The null check makes stop() do nothing when start() never ran or stop() has already run.
        if (configListener != null) {
            LogService.removeLogServiceListener(configListener, PathFinder.getEtcDir(false));
            configListener = null;
        }

    }

    @Override
    public void uninstall() throws NodeAgentException {
    }

    @Override
    public boolean isPeriodicTask() {
        return true;
    }

    @Override
    public long getPeriodicInterval() {
        return periodicInterval;
    }

    @Override
    public void run() {
        // The count trim runs before the age deletion, and each has its own catch, so a failure in
        // the first still lets the second run; exceptions are logged only at debug level.
        if (maxErrReportFileCount > -1) {
            try {
                File dir = new File(LogManager.getLogHomeDir());
                File errReportDir = new File(dir.getAbsolutePath() + File.separator + messages[14]);

                // The limit is passed as both the threshold and the number to keep. For example,
                // 14 entries with a limit of 10 means the 4 oldest are deleted.
                trimDirectory(errReportDir, maxErrReportFileCount, maxErrReportFileCount);
            } catch (Exception e) {
                logger.debug(e);
            }
        }
            if (maxLogFileAge > -1) {
            try {
                File dir = new File(LogManager.getLogHomeDir());
                // Both directories use the same age limit; they share one try, so an exception in
                // the first call skips the second.
                deleteOldFiles(new File(dir.getAbsolutePath() + File.separator + messages[13]), maxLogFileAge);
                deleteOldFiles(new File(dir.getAbsolutePath() + File.separator + messages[15]), maxLogFileAge);

            } catch (Exception e) {
                logger.debug(e);
            }
        }
    }

    /**
     * deletes files in the directory that are older than <code>maxAgeDays</code>.
     *
     * @param dir the directory whose files should be checked
     * @param maxAgeDays the maximum age of files in days...all files older than
     * <code>maxAgeDays</code> will be deleted
     */
    private void deleteOldFiles(File dir, int maxAgeDays) {

        logger.debug(messages[5] + dir.getAbsolutePath());
        // Only entries the age filter accepted are returned, so every file and directory handled
        // below is already past the cutoff.
        List<File> files = FileUtil.findFiles(dir, new AgeFileFilter(maxAgeDays), true);


        for (File f : files) {
            if (f.isFile() && f.exists()) {
                // The lock file for a log is found by appending a suffix to the log file's path.
                File lockFile = new File(f.getPath() + messages[6]);

                // If the lock file exists and is held or cannot be deleted, the log is treated as
                // in use and kept for this run; resetting the current log is meant to release the
                // lock so a later run can delete it. Otherwise the log itself is deleted only if
                // no other holder has a lock on it.
                if (lockFile.exists() && (isLocked(lockFile) || !lockFile.delete())) {
                    //the lock file cannot be deleted because it is currently in use, so we will not delete the associated log file yet.
                    LogServiceMXBean logServiceMXBean = LogService.getLogServiceMXBean(PathFinder.getEtcDir(false));

                        if (logServiceMXBean!=null) {
                            try {
                                //roll the log file in order to release the lock on the current log
                                logServiceMXBean.resetCurrentLog();

                            } catch (Exception e) {
                            }

                        }

                } else if (!isLocked(f)) {

                    logger.debug(messages[4] + f.getAbsolutePath());
                    f.delete();
                }

                continue;
            }
            // Subdirectories are handled recursively and then removed only if they end up empty;
            // list() returns null on an I/O error, which leaves the directory in place.
            if (f.isDirectory() && f != dir) {
                deleteOldFiles(f, maxAgeDays);
                String[] files1 = f.list();
                if (files1 != null && files1.length == 0) {
                    f.delete();
                }
            }


        }
    }

    // a held lock file can be deleted on some systems (Linux): ask for its lock instead
    private static boolean isLocked(File lockFile) {
        // Opens the file for writing and tries an exclusive lock, which close() releases at once.
        // A null from tryLock means another process holds the lock, and
        // OverlappingFileLockException means this JVM holds it. Any IOException, including a file
        // that cannot be opened, counts as not locked.
        try {
            FileChannel channel = FileChannel.open(lockFile.toPath(), StandardOpenOption.WRITE);
            try {
                return channel.tryLock() == null;
            } finally {
                channel.close();
            }
        } catch (OverlappingFileLockException e) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void trimDirectory(File dir, int maxErrReportFileCount, int keep) {
        // A missing path or a plain file returns without any action.
        if (!dir.isDirectory()) {
            return;
        }
        logger.debug(messages[8] + dir.getAbsolutePath());
        File[] list = dir.listFiles();

        // listFiles() returns subdirectories as well as files, so both count toward the limit and
        // both can be chosen for deletion.
        if (list.length > maxErrReportFileCount) {
            //we've got too many so delete some of the oldest...
            //figure out how many to delete. Remember, we want to keep <code>keep</code> files
            int numOldFiles = list.length - keep;
            logger.debug(new StringBuilder().append( numOldFiles).append(messages[7]).append(dir.getAbsolutePath()).toString());
            deleteOldestFiles(numOldFiles, list, null);

        }
    }

    /**
     * deletes <code>numFiles</code> from the list of candidate files
     * specified by <code>files</code>
     *
     * @param numFiles the number of files to delete
     * @param files the list of files to delete - it is sorted before deletion
     * @param prefix not used
     */
    private void deleteOldestFiles(int numFiles, File[] files, String prefix) {
        logger.debug(messages[2]);
        // Deletion walks the array from index 0 after FileUtil.sort, so which entries go first
        // depends on that sort's order.
        FileUtil.sort(files);
        StringBuilder buf = new StringBuilder(messages[0]);

        int numDeleted = 0;
        int cnt = 0;
        // Stops after numFiles deletions or at the end of the array. Entries that vanished since
        // listing are logged and not counted, so a later entry is deleted in their place; every
        // existing entry counts once delete() has been called on it.
        while (numDeleted < numFiles && cnt < files.length) {
            File f = files[cnt];
            if (f.exists()) {
                f.delete();
                buf.append(f.getAbsolutePath()).append(", ");
                numDeleted++;
            } else {
                logger.debug(messages[1] + f.getAbsolutePath());
            }
            cnt++;

        }
        buf.append("]");
        logger.debug(buf.toString());
    }
}
