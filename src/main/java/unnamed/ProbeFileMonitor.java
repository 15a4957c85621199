/*
 * Runs one background thread that repeatedly scans the folders registered for each probe. It packs
 * every finished (".DONE") data folder or file into a zip, optionally encrypts it, copies it into
 * the import data folder and registers it for import. Callers register work through the static
 * addProbe, which lazily creates the single monitor, queues the entry in a pending list and starts
 * the thread. Each pass moves pending entries into the working list, calls scanProbe for each
 * entry (which calls processFolder for each folder), then sleeps for a configured interval. Probes
 * that are stopped or inactive are scanned again and then dropped.
 */
package unnamed;

import com.cs.core.AppConstants;
import com.cs.core.AppProperties;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Class ProbeFileMonitor.
 */
public class ProbeFileMonitor extends Thread {
    /**
     * The instance.
     */
    private static ProbeFileMonitor instance;
    /**
     * Probes being monitored.
     */
    private List<ProbeEntry> probes = new Vector<ProbeEntry>();
    /**
     * Entries added by addProbe wait here until the monitor thread moves them into probes at the
     * start of its next pass, so registration does not touch the list the thread iterates.
     */
    private List<ProbeEntry> pendingProbes = new Vector<ProbeEntry>();
    /**
     * Read and written under the instance lock. enqueue moves it from 0 to 1 when it starts the
     * thread, and run sets it to 2 when the thread exits, which makes the next addProbe build a
     * replacement.
     */
    private int state = 0;          // 0 : not started, 1: running, 2: stopped

    /**
     * Instantiates a new probe file monitor.
     */
    private ProbeFileMonitor() {
    }

    /**
     * Adds the probes.
     *
     * @param probe     the probe
     * @param folders   the folders
     * @param workspace the workspace folder
     * @param extra     the extra arguments
     */
    public static synchronized void addProbe(final Probe probe, final List<String> folders, final String workspace, final String... extra) {
        // Created on first registration only; the thread is started later, by enqueue.
        if (instance == null) {
            instance = new ProbeFileMonitor();
        } else if (instance.state == 2) {
            // A Thread that has finished cannot be started again, so an exited monitor is replaced
            // by a fresh instance (state 0) that takes over both lists, keeping its probes and
            // queued entries.
            final List<ProbeEntry> probes = instance.probes;
            final List<ProbeEntry> pendingProbes = instance.pendingProbes;

            instance = new ProbeFileMonitor();
            instance.probes = probes;
            instance.pendingProbes = pendingProbes;
        }
        // ProbeEntry is an inner class, so it is bound to the current instance; the folder list
        // and extra arguments are stored as given.
        final ProbeEntry entry = instance.new ProbeEntry(probe, folders, workspace, extra);

        instance.enqueue(entry);
    }

    /**
     * Synchronized so adding to the queue and the check-and-set of state happen together; only the
     * first call on an instance starts the thread, and later calls just queue.
     */
    private synchronized void enqueue(final ProbeEntry entry) {
        this.pendingProbes.add(entry);
        if (this.state != 1) {
            this.state = 1;
            start();
        }
    }

    /**
     * Runs under the same lock as enqueue, so an entry added while entries are being moved is
     * either moved now or left queued for the next pass, never lost between addAll and clear.
     */
    private synchronized void drainPendingProbes() {
        if (this.pendingProbes.size() > 0) {
            this.probes.addAll(this.pendingProbes);
            this.pendingProbes.clear();
        }
    }

    @Override
    public void run() {
        // The outer try exists so the finally block runs if the loop ever ends; each pass has its
        // own catch, so one failure does not end the thread.
        try {
            while (true) {
                Probe probe = null;

                drainPendingProbes();

                logMessage(LogLevel.INFO, "ProbeFileMonitor: processing probes %d", this.probes.size());
                AppLogger.logEvent(LogCategory.PROCESSING, MessageCode.ITERATION_START, "", "ProbeFileMonitor iteration started, processing probes %d", this.probes.size());
                int totalCount = 0;
                try {
                    // Walks backwards so removing index i does not shift entries still to be
                    // visited: with A, B and C, removing C at index 2 leaves A and B where they
                    // were.
                    for (int i = this.probes.size() - 1; i >= 0; i--) {
                        ProbeEntry entry = this.probes.get(i);
                        probe = entry.getProbe();

                        if (probe != null) {
                            totalCount += scanProbe(entry);
                        }
                        if (probe == null) {
                            this.probes.remove(i); // null probe does nothing, remove
                        }
                    /* stop if already stopped */
                        else if (probe.isStopped() || !probe.isActive()) {
                            // scan one more time
                            totalCount += scanProbe(entry);

                            this.probes.remove(i);

                            AppLogger.info(ErrorCode.GENERAL,
                                    "ProbeFileMonitor: removed probe from monitoring :%s", probe.probeName);
                            AppLogger.info(ErrorCode.GENERAL,
                                    "ProbeFileMonitor: removed probe from monitoring :%s", probe.getState());
                        }
                    }

                    logMessage(LogLevel.INFO, "Probe File Monitor Finished with processing for one batch....");
                    AppLogger.logEvent(LogCategory.PROCESSING, LogCode.ITERATION_DONE, "", "ProbeFileMonitor iteration discovered %d files.", totalCount);
                    // Interval in milliseconds, 60000 by default. It is only reached when the pass
                    // finishes without error, so after a failing pass the next one starts at once.
                    Thread.sleep(AppProperties.getInt("probe.file.monitor.interval", 60000));
                } catch (Throwable e) {
                    AppLogger.trace(e, ErrorCode.GENERAL, "");
                    AppLogger.logEvent(LogCategory.PROCESSING, LogCode.ITERATION_ERROR, "", "ProbeFileMonitor iteration finished with error after discovering %d files.", totalCount);
                }
            }   // end infinite loop
        } finally {
            // Marks the monitor as exited under the instance lock, so the next addProbe creates a
            // replacement instead of queuing on a thread that will not run again.
            synchronized (this) {
                this.state = 2;
            }

            logMessage(LogLevel.INFO, "Probe File Monitor Exited.. Current Probe Count :%d", this.probes.size());
        }

    }   // end of run

    /**
     * Scan probe.
     *
     * @param entry the entry
     * @throws Exception 
     */
    private int scanProbe(final ProbeEntry entry) throws Exception {
        // Returns the number of entries packed across all of the entry's folders; a null or empty
        // folder list gives zero and no folder is touched.
        final List<String> folders = entry.getFolders();

        if (folders == null || folders.size() == 0) {
            logMessage(LogLevel.INFO, "ProbeFileMonitor: No folder is configured to be monitored");
            return 0;
        }

        int n = 0;

        for (String folder : folders) {
            n += processFolder(folder, entry.getProbe(), entry.getWorkspace(), entry.getArgs());
        }

        return n;
    }

    /**
     * Process folder.
     *
     * @param folder    the folder
     * @param probe     the probe
     * @param workspace the workspace folder
     * @param extra     the extra arguments
     * @throws Exception 
     */
    private int processFolder(final String folder, final Probe probe, final String workspace, final String... extra) throws Exception {
        // Both folder and workspace are required; an empty one makes this folder contribute zero
        // entries.
        if (DateZoneUtils.isEmpty(folder)) {
            logMessage(LogLevel.DEBUG, "Empty value received for " + folder + " variable");
            return 0;
        }
        if (DateZoneUtils.isEmpty(workspace)) {
            logMessage(LogLevel.DEBUG, "Empty value received for " + workspace + " variable");
            return 0;
        }

        final File perfWorkspace = PathUtils.getFile(workspace);
        final String perfWorkspacePath = perfWorkspace.getAbsolutePath();
        // A workspace that cannot be created is only logged, and processing still continues.
        if (!perfWorkspace.exists() && !perfWorkspace.mkdirs()) {
            logMessage(LogLevel.FATAL, "Unable to create dir - " + perfWorkspace);
        }
        // temp folder inside the workspace
        final File tempFolder = PathUtils.getFile(perfWorkspace.getAbsolutePath(), "temp");
        final String tempFolderPath = tempFolder.getAbsolutePath();
        final File perfFolder = new File(folder);
        // Extra arguments are joined into one module value, used both in the zip name and in the
        // import registration.
        final String moduleNum = DataUtils.appendArray(extra);
        final boolean rawData = Boolean.parseBoolean(probe.config.getPerfConfigVal("probe.raw.data", "false"));

        int n = 0;
        // Entries are ordered by the stamp of eight digits, an underscore and six digits found in
        // their names, read with the shared date formatter.
        final File[] files = DateZoneUtils.sortByTimestamp(perfFolder.listFiles(),
                "(\\d{8}_\\d{6})", AppConstants.resourceDateFormatter.get());
        String timestamp = "";

        String finalTimestamp = "";
        final String defaultFileType = "Conf";
        String fileType = defaultFileType;
        // groups: 1 - file type, 2 - name, 3 - collection time, 4 - instance name

        final Pattern donePattern = Pattern.compile(probe.config.getPerfConfigVal("file.done.regex", "^(Conf|Perf)_(.*)(\\d{8}_\\d{6})(.*)$"));

        for (File file : files) {
            String instanceName = "";
            // Each entry takes its own timestamp and type, none left over from the entry before.
            timestamp = "";
            fileType = defaultFileType;
            // Recreated for every entry because the whole workspace, temp folder included, is
            // cleaned after each packed entry and after several failures.
            if (!tempFolder.exists() && !tempFolder.mkdirs()) {
                logMessage(LogLevel.FATAL, "Unable to create dir %s ", tempFolder.getAbsolutePath());
            }


            // Suffixes are stripped first so group 4 does not include them. A name that does not
            // match keeps type Conf, an empty timestamp and no instance name.
            String fileName = file.getName().replace(".DONE", "").replace(".txt", "");
            final Matcher matcher = donePattern.matcher(fileName);

            if (matcher.matches()) {
                if (!DateZoneUtils.isEmpty(matcher.group(1))) {
                    fileType = matcher.group(1);
                }
                if (!DateZoneUtils.isEmpty(matcher.group(3))) {
                    timestamp = matcher.group(3);
                }
                if ("Perf".equalsIgnoreCase(fileType) && !DateZoneUtils.isEmpty(matcher.group(4))) {
                    instanceName = matcher.group(4);
                }
            }

            boolean dataFolder = true;
            // For a finished data folder, the timestamp is shifted by the monitor key for
            // Performance probes and otherwise only normalized; the folder is then copied to temp
            // under that timestamp.
            if (file.isDirectory() && file.getName().endsWith(".DONE")) {
                String monitorKey = probe.getMonitorKey();
                if (!DateZoneUtils.isEmpty(monitorKey) && probe.probeType == ProbeType.Performance) {
                    timestamp = DataUtils.adjustTimestamp(timestamp, monitorKey);
                } else {
                    timestamp = DataUtils.normalizeTimestamp(timestamp);
                }

                // An empty finished folder is deleted and skipped, so it is neither zipped nor
                // counted.
                if (DataUtils.isEmptyFolder(file)) {
                    logMessage(LogLevel.WARN, "Empty data folder is observed, will delete it : %s", file.getAbsolutePath());
                    if (!DateZoneUtils.deleteDirectory(file)) {
                        logMessage(LogLevel.ERROR,
                                "error in deleting the empty directory : %s", file.getAbsolutePath());
                    }
                    continue;
                }

                if (!DateZoneUtils.copyDirectory(file, PathUtils.getFile(tempFolderPath, timestamp))) {
                    continue;
                }
            } else if (file.isFile() && file.getName().endsWith(".DONE")) {
                // A finished single file is copied into temp under its name without .DONE. Its
                // timestamp is taken from the file name itself, not from the pattern match, and
                // dataFolder is passed to the zip step as false.
                String prefix = file.getName().substring(0, file.getName().indexOf(".DONE"));
                if (DateZoneUtils.copyFile(file, PathUtils.getFile(tempFolderPath, prefix))) {
                    timestamp = DataUtils.normalizeTimestamp(DataUtils.extractTimestamp(file.getName()));
                    dataFolder = false;
                } else {
                    logMessage(LogLevel.ERROR, "failed to copy the file :%s", file.getAbsolutePath());
                    continue;
                }
            } else {
                // Entries not ending in .DONE are left in place and not counted.
                continue;
            }

            // No name can be built without a timestamp, so the copied data is wiped from the
            // workspace and the source is left where it is.
            if (DateZoneUtils.isEmpty(timestamp)) {
                logMessage(LogLevel.ERROR, "No timestamp found in the file :%s", file.getAbsolutePath());
                if (perfWorkspace.exists()) { // Cleaning the workspace
                    logMessage(LogLevel.ERROR, "Cleaning the tempfolder as there was no timestamp found in the workspace :%s", perfWorkspace.getAbsolutePath());
                    DateZoneUtils.cleanDirectory(perfWorkspace);
                }
                continue;
            }

            // Name is type, timestamp, underscore, encoded site and module, instance name,
            // underscore, probe type and .zip.
            String name = fileType + timestamp + "_"
                    + CryptoUtils.encodeName(probe.siteName + "_" + moduleNum)
                    + instanceName
                    + "_" + probe.probeConfig.getProbeType() + ".zip";

            String pathStr = PathUtils.getPath(perfWorkspacePath, name);
            File zipFile = PathUtils.getFile(pathStr);
            String encryptedName = name + ".enc";
            String encryptedPathStr = PathUtils.getPath(perfWorkspacePath, encryptedName);
            try {
                ZipUtils.zipDirectory(pathStr, tempFolderPath, dataFolder);
                if (zipFile.exists()) {
                    logMessage(LogLevel.INFO,
                            "zipped the %s data folder :%s to %s", fileType, tempFolderPath, pathStr);
                } else {
                    logMessage(LogLevel.INFO,
                            "Error in zipping the perf data folder :%s to %s", tempFolderPath, pathStr);
                    continue;
                }

                // When the property is true, only the encrypted ".enc" copy is kept and the plain
                // zip is deleted. Otherwise the plain zip is taken in its place.
                if (AppProperties.getBoolean("import.decrypt.raw.data.files", true)) {
                    CryptoUtils.encryptFile(pathStr, encryptedPathStr);
                    PathUtils.getFile(pathStr).delete(); // delete the zip file
                } else {
                    encryptedName = name;
                    encryptedPathStr = pathStr;
                }

                // The copy in the import data folder keeps the same name, ending in .enc or .zip.
                // If the copy fails, the entry is neither registered nor counted.
                if (DateZoneUtils.copyFile(
                        PathUtils.getFile(encryptedPathStr), PathUtils.getFile(PathUtils.getImportDataFolder().getAbsolutePath(), encryptedName))) {
                    logMessage(LogLevel.INFO,
                            "copied the encrypted file %s to probe/data", encryptedPathStr);
                } else {
                    logMessage(LogLevel.INFO, "Error in copying the encrypted file %s to probe/data", encryptedPathStr);
                    // the source is kept for the next pass
                    DateZoneUtils.cleanDirectory(perfWorkspace);
                    continue;
                }

                if (!PathUtils.getFile(encryptedPathStr).delete()) {
                    logMessage(LogLevel.INFO, "Error in deleting  the encrypted file %s", encryptedPathStr);
                }
                // Registration happens only after a successful copy, with type and instance name
                // joined: Perf with instance text X gives PerfX.
                DataUtils.registerImportFile(encryptedName, timestamp, probe.siteName, fileType + instanceName, probe.probeConfig.getProbeType(), moduleNum, rawData);

                // The source is removed only after registration, so a failure at any earlier step
                // leaves it to be found again on a later pass.
                if (file.isDirectory()) {                                        // delete the source folder
                    if (!DateZoneUtils.deleteDirectory(file)) {
                        logMessage(LogLevel.ERROR, "error in deleting the directory : %s", file.getAbsolutePath());
                    }
                } else {                                                            // delete the file otherwise
                    if (file.exists() && !file.delete()) {
                        logMessage(LogLevel.ERROR, "error in deleting the file : %s", file.getAbsolutePath());
                    }
                }

                if (perfWorkspace.exists()) {
                    DateZoneUtils.cleanDirectory(perfWorkspace);
                }

                // Each packed entry adds a one-second pause, so a folder with 10 finished entries
                // takes at least 10 seconds.
                Thread.sleep(1000);
            } catch (Exception e) {
                AppLogger.trace(e, ErrorCode.GENERAL, "");
            }
            n++;
            finalTimestamp = timestamp;
        }   // end of for loop through files

        // get status file information
        String statusFolderName = probe.config.getPerfConfigVal("status.folder.name", "").trim();
        String statusFileName = probe.config.getPerfConfigVal("status.file.name", "").trim();
        if (!DateZoneUtils.isEmpty(statusFolderName) && !DateZoneUtils.isEmpty(statusFileName)) {
            File folderFile = PathUtils.getFile(folder);
            File statusFile = PathUtils.getFile(folderFile.getParent(), statusFolderName, statusFileName);
            AppLogger.log("Status file path [%s]", statusFile);
            if (statusFile.exists()) {
                String info = StatusReader.load(statusFile.getAbsolutePath()).getValue("totalFileScanCount");
                AppLogger.log("totalFileScanned :[%s]", info);
                probe.updateStatus(info + " files scanned successfully", false);
            } else {
                AppLogger.log("Status file not found");
            }
        }

        // The last collection time moves only when at least one entry was counted and the probe is
        // still Running; the stamp is read as UTC.
        if (n > 0 && ProbeState.Running == probe.getState()) {
            Calendar probeCal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                if (!DateZoneUtils.isEmpty(finalTimestamp)) {
                    probeCal.setTime(sdf.parse(finalTimestamp));
                    if (probe.isEndTimestamp()) {
                        probe.setLastCollectionTime(probeCal.getTimeInMillis());
                    } else {
                        // The collection interval is in seconds, so an interval of 300 sets the
                        // time 300000 ms past the stamp.
                        probe.setLastCollectionTime(probeCal.getTimeInMillis() + (probe.getCollectionInterval() * 1000));
                    }
                }
            } catch (ParseException pe) {
                AppLogger.trace(pe, ErrorCode.GENERAL, "Exception raised in converting to timezone of probe");
            }
        }

        return n;
    }

    /**
     * Formats only when arguments are given, so a message containing % with no arguments is logged
     * as it is; a bad format is traced and the raw message is logged.
     */
    protected void logMessage(LogLevel level, String message, Object... args) {
        if (message == null) {
            message = "*** null log message ***";
        } else if (args != null && args.length > 0) {
            try {
                message = String.format(message, args);
            } catch (IllegalFormatException e) {
                AppLogger.trace(e, "Exception while formating log message: %s", message);
            }
        }

        AppLogger.log(ErrorCode.GENERAL, level, "%s", message);
    }

    /**
     * Holds one registration. It is an inner class, not static, so it is built through a monitor
     * instance, as addProbe does.
     */
    class ProbeEntry {
        private Probe probe;
        private List<String> folders;
        private String workspace;
        private String[] args;

        public ProbeEntry(final Probe probe, final List<String> folders, final String workspace, final String... args) {
            this.probe = probe;
            this.folders = folders;
            this.workspace = workspace;
            this.args = args;
        }

        public Probe getProbe() {
            return this.probe;
        }

        public List<String> getFolders() {
            return this.folders;
        }

        public String[] getArgs() {
            return this.args;
        }

        public String getWorkspace() {
            return this.workspace;
        }
    }

}
