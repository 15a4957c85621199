/*
 * Runs as a daemon thread that pushes probe data to an FTP server in an endless loop. Each pass
 * uploads _global.properties if it changed since the last upload, then zips, encrypts and uploads
 * the probe config folder if any file in it changed. It then handles every "ListOfFiles" catalog
 * in the import folder: it uploads the Conf, Perf and ProbeCustomData archives the catalog names
 * into date-named remote folders, then the catalog itself, and moves them all to the archive
 * folder. FtpStatus is updated along the way, errors end the pass, and the thread waits
 * upload.thread.interval seconds before the next one.
 */
package com.cs.probe;

import com.cs.core.AppConstants;
import com.cs.core.AppProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import unnamed.AppLogger;
import unnamed.ErrorCode;
import unnamed.LogCategory;
import unnamed.MessageCode;
import unnamed.LogCode;
import unnamed.FtpStatus;
import unnamed.ConfigStore;
import unnamed.PathUtils;
import unnamed.DateZoneUtils;
import unnamed.CryptoUtils;
import unnamed.FtpUtil;
import unnamed.ZipUtils;

public class Uploader extends Thread {

	private static Uploader instance;

	/**
	 * Creates the single instance lazily under the class lock, so concurrent callers all get the
	 * same thread object.
	 */
	public static Uploader getInstance() {
		synchronized (Uploader.class) {
			if (instance == null)
				instance = new Uploader();
		}
		return instance;
	}

	private File importDataFolder = PathUtils.getImportDataFolder();

	/**
	 * Zero means nothing has been uploaded yet, which forces the properties upload on the first
	 * pass.
	 */
	private long lastPropertiesModified = 0;
	/**
	 * Starts at the field default of zero, so the first pass always builds and uploads the probe
	 * zip.
	 */
	private long lastProbeZipModified;

	private Uploader() {
		// As a daemon, this endless loop does not keep the JVM alive once the other threads have
		// finished.
		this.setDaemon(true);
	}

	@Override
	public void run() {

		FtpStatus.getInstance().setFTPRunningFlag(true);

		while (true) {
			int processCount = 0;
			int totalFiles = 0;
			FtpUtil ftpUtil = null;

			try {
				AppLogger.log(ErrorCode.UPLOADER, "Begin");
				AppLogger.logEvent(LogCategory.FTP, MessageCode.UPLOAD_START,
						"", "Probe Ftp Uploader iteration started.");
				FtpStatus.getInstance().setFTPStatus("Started uploading");
				File globalPropertiesFile = new File(
						PathUtils.getProbeConfigFolder() + File.separator
								+ "_global.properties");
				// The timestamp is recorded only after a successful upload, so a failed attempt is
				// retried on the next pass.
				if (lastPropertiesModified == 0
						|| globalPropertiesFile.lastModified() > lastPropertiesModified) {
					FtpStatus.getInstance().setFTPStatus(
							"Trying to upload properties file");
					ftpUtil = getFtpUtil();
					ftpUtil.upload(globalPropertiesFile.getAbsolutePath(),
							globalPropertiesFile.getName());
					FtpStatus.getInstance().setFTPRunningFlag(true);
					FtpStatus.getInstance().setFTPStatus(
							"Uploaded properties file");
					AppLogger
							.logEvent(LogCategory.FTP, MessageCode.UPLOAD_DONE,
									"", "Uploaded properties file.");
					ftpUtil.disconnect();
					lastPropertiesModified = globalPropertiesFile
							.lastModified();
				}
				// The newest of the config folder's own timestamp and the timestamps of the files
				// inside it, so a file edited in place counts too.
				File probeConfigFolder = PathUtils.getProbeConfigFolder();
				long probeZipModified = probeConfigFolder.lastModified();
				for (File f : probeConfigFolder.listFiles())
					probeZipModified = Math.max(probeZipModified, f.lastModified());
				// For example, if a file inside the folder was saved after the last upload, its
				// newer timestamp exceeds the stored one and the archive is rebuilt.
				if (lastProbeZipModified == 0
						|| probeZipModified > lastProbeZipModified) {
					String zipFile = PathUtils.getAppTempFolder()
							.getAbsolutePath()
							+ File.separator
							+ "probe"
							+ ".zip";
					ZipUtils.zipDirectory(zipFile, PathUtils
							.getProbeConfigFolder().getAbsolutePath(), true);
					// The encrypted copy sits next to the plain zip with ".enc" appended, and that
					// copy is the one uploaded, under a fixed remote name.
					CryptoUtils.encryptFile(zipFile, zipFile + ".enc");
					ftpUtil = getFtpUtil();
					FtpStatus.getInstance().setFTPStatus(
							"Trying to upload probe zip file");
					ftpUtil.upload(zipFile + ".enc", "probe.zip.enc");
					FtpStatus.getInstance().setFTPRunningFlag(true);
					FtpStatus.getInstance().setFTPStatus(
							"Uploaded probe zip file");
					AppLogger.logEvent(LogCategory.FTP, MessageCode.UPLOAD_DONE, "",
							"Uploaded probe zip file.");
					ftpUtil.disconnect();
					// The stored value is the newest timestamp computed before zipping, so a file
					// edited during this upload still looks newer on the next pass.
					lastProbeZipModified = probeZipModified;
				}
				// Only files whose names start with "ListOfFiles" count as catalogs. Each one
				// describes a batch of data archives to upload together.
				File[] fileList = importDataFolder
						.listFiles(new FileFilter() {
							@Override
							public boolean accept(File f) {
								try {
									if (!f.getName().startsWith(
											"ListOfFiles")) {
										return false;
									}
									return true;
								} catch (Exception e) {
									AppLogger.trace(e, ErrorCode.UPLOADER,
											"Error while listing uploadCatlogFiles");
									return false;
								}
							}
						});

				// listFiles returns null when the folder is missing or unreadable, so an empty
				// array stands in and the pass uploads nothing.
				if (fileList == null)
					fileList = new File[0];
				// The catalog names go through the same filterByDatePattern step as the data
				// files, using the eight-digits, underscore, six-digits pattern and
				// resourceDateFormatter.
				File[] uploadCatalogFiles = DateZoneUtils.filterByDatePattern(
						fileList, "(\\d{8}_\\d{6})",
						AppConstants.resourceDateFormatter);
				if (uploadCatalogFiles.length > 0) {
					FtpStatus.getInstance().setFTPStatus("Uploading data files");
					totalFiles = uploadCatalogFiles.length;
					AppLogger.logEvent(LogCategory.FTP, MessageCode.UPLOAD_DONE,
							"", "Uploading [%d] files.", totalFiles);

				}

				for (File file : uploadCatalogFiles) {
					AppLogger.debug(ErrorCode.UPLOADER,
							"Processing catalog file: [%s].", file.getName());
					List<File> confFileList = new ArrayList<File>();
					List<File> perfFileList = new ArrayList<File>();
					List<File> probeCustomFileList = new ArrayList<File>();
					BufferedReader reader = new BufferedReader(new FileReader(
							file));
					String line;
					// A line is kept only if it starts with a known prefix and ends in "zip" or
					// "enc", and it is resolved against the import folder. Blank lines are dropped
					// silently; any other text is logged as skipped.
					while ((line = reader.readLine()) != null) {
						if (!DateZoneUtils.isEmpty(line)
								&& line.startsWith("Conf")
								&& (line.endsWith("zip") || line
										.endsWith("enc"))) {
							confFileList.add(PathUtils.getFile(
									importDataFolder.getAbsolutePath(), line));
						} else if (!DateZoneUtils.isEmpty(line)
								&& line.startsWith("Perf")
								&& (line.endsWith("zip") || line
										.endsWith("enc"))) {
							perfFileList.add(PathUtils.getFile(
									importDataFolder.getAbsolutePath(), line));
						} else if (!DateZoneUtils.isEmpty(line)
								&& line.startsWith("ProbeCustomData")
								&& (line.endsWith("zip") || line
										.endsWith("enc"))) {
							probeCustomFileList.add(PathUtils
									.getFile(importDataFolder.getAbsolutePath(),
											line));
						} else if (!DateZoneUtils.isEmpty(line)) {
							AppLogger.log(ErrorCode.UPLOADER,
									"Skipping invalid file [%s].", line);
						}
					}
					reader.close();
					File[] confFiles = DateZoneUtils.filterByDatePattern(
							confFileList.toArray(new File[0]),
							"(\\d{8}_\\d{6})",
							AppConstants.resourceDateFormatter);
					confFileList = Arrays.asList(confFiles);
					AppLogger.log(ErrorCode.UPLOADER,
							"Configuration zip files found: [%d]",
							confFileList.size());

					File[] perfFiles = DateZoneUtils.filterByDatePattern(perfFileList
							.toArray(new File[0]), "(\\d{8}_\\d{6})",
							AppConstants.resourceDateFormatter);
					perfFileList = Arrays.asList(perfFiles);

					AppLogger.log(ErrorCode.UPLOADER,
							"Performance zip files found: [%d]",
							perfFileList.size());

					File[] probeCustomDataFiles =
							DateZoneUtils.filterByDatePattern(probeCustomFileList.
							toArray(new File[0]), "(\\d{8}_\\d{6})",
							AppConstants.resourceDateFormatter);
					probeCustomFileList = Arrays.asList(
							probeCustomDataFiles);

					AppLogger.log(ErrorCode.UPLOADER,
							"Custom data zip files found: [%d]",
							probeCustomFileList.size());
					
					// All the uploads for one catalog share one connection. The starting directory
					// is saved so that each date folder is created relative to the same base.
					ftpUtil = getFtpUtil();
					String workingDir = ftpUtil.getCurrentDirectory();
					for (File confFile : confFileList) {
						// the date part after the "Conf" prefix names the remote folder
						String dir = confFile.getName().substring(4, 12);
						ftpUtil.mkdir(dir);
						ftpUtil.changeDirectory(dir);
						AppLogger.log(ErrorCode.UPLOADER,
								"Uploading configuration file path: [%s], name: [%s].",
								confFile.getAbsolutePath(), confFile.getName());
						ftpUtil.upload(confFile.getAbsolutePath(), confFile
								.getName());
						FtpStatus.getInstance().setFTPRunningFlag(true);
						FtpStatus.getInstance().setlastConfFileUploadTime(
								new Date());
						ftpUtil.changeDirectory(workingDir);
					}

					for (File perfFile : perfFileList) {
						String dir = perfFile.getName().substring(4, 12);
						ftpUtil.mkdir(dir);
						ftpUtil.changeDirectory(dir);
						AppLogger.log(ErrorCode.UPLOADER,
								"Uploading performance file path: [%s], name: [%s].",
								perfFile.getAbsolutePath(), perfFile.getName());
						ftpUtil.upload(perfFile.getAbsolutePath(), perfFile
								.getName());
						FtpStatus.getInstance().setFTPRunningFlag(true);
						FtpStatus.getInstance().setlastPerfFileUploadTime(
								new Date());

						ftpUtil.changeDirectory(workingDir);
					}
					for (File customDataFile : probeCustomFileList) {
						// "ProbeCustomData" is 15 characters, written here as 4 + 11. For a name
						// such as "ProbeCustomDataYYYYMMDD...", substring(15, 23) picks out the
						// eight date characters.
						int index = 4 + 11;
						String dir = customDataFile.getName().substring(index,
								index + "YYYYMMDD".length());
						ftpUtil.mkdir(dir);
						ftpUtil.changeDirectory(dir);
						AppLogger
								.log(ErrorCode.UPLOADER,
										"Uploading probe custom data file path: [%s], name: [%s].",
										customDataFile.getAbsolutePath(),
										customDataFile.getName());
						ftpUtil.upload(customDataFile.getAbsolutePath(),
								customDataFile.getName());
						FtpStatus.getInstance().setFTPRunningFlag(true);
						FtpStatus.getInstance().setlastPerfFileUploadTime(
								new Date());

						ftpUtil.changeDirectory(workingDir);
					}

					// "ListOfFiles" is 11 characters, so substring(11, 19) takes the eight
					// characters after the prefix as the remote folder name.
					String dir = file.getName().substring(11, 19);
					ftpUtil.mkdir(dir);
					ftpUtil.changeDirectory(dir);
					// upload under a temporary name, then rename so the catalog appears complete
					String tempFileName = "temp." + file.getName();
					ftpUtil.upload(file.getAbsolutePath(), tempFileName);
					ftpUtil.rename(tempFileName, file.getName());
					FtpStatus.getInstance().setFTPRunningFlag(true);
					ftpUtil.changeDirectory(workingDir);
					// Local files are moved only after every upload for this catalog has
					// succeeded. An exception skips the moves, so the files stay in the import
					// folder and the whole catalog is tried again next pass.
					ftpUtil.disconnect();

					DateZoneUtils.moveFiles(confFileList
							.toArray(new File[0]), PathUtils
							.getArchiveDataFolder());
					DateZoneUtils.moveFiles(perfFileList
							.toArray(new File[0]), PathUtils
							.getArchiveDataFolder());
					DateZoneUtils.moveFiles(probeCustomFileList
							.toArray(new File[0]), PathUtils
							.getArchiveDataFolder());
					DateZoneUtils.moveFiles(new File[] { file }, PathUtils
							.getArchiveDataFolder());

					// The default of 86400 seconds is one day.
					int removeIntervalSeconds = AppProperties.getInt(
							"probe.backup.remove.interval", 86400);
					final long removeBackupTimeLimit = System
							.currentTimeMillis()
							- removeIntervalSeconds * 1000L;
					for (File f : PathUtils.getArchiveDataFolder()
							.listFiles()) {
						if (f.lastModified() < removeBackupTimeLimit) {
							AppLogger.log(ErrorCode.UPLOADER,
									"Deleting old file: [%s].", f.getName());
							f.delete();
						}
					}
					// Counts catalogs that finished completely. The error event reports this count
					// against totalFiles.
					processCount++;
				}
				AppLogger.log(ErrorCode.UPLOADER, "End.");
				FtpStatus.getInstance().setFTPStatus("Waiting for next schedule");
				AppLogger.logEvent(LogCategory.FTP, LogCode.UPLOAD_FINISHED, "",
						"Uploader iteration finished successfully."
								+ "Waiting for next schedule.");
			} catch (Exception e) {
				AppLogger.trace(e, ErrorCode.UPLOADER, "run: Exception");
				// ftpUtil holds the connection most recently obtained, if any, so that one is
				// closed before the wait.
				if (ftpUtil != null)
					ftpUtil.disconnect();
				// Clearing the running flag marks the failure; each later successful upload sets
				// the flag back to true.
				FtpStatus.getInstance().setFTPRunningFlag(false);
				FtpStatus.getInstance().setFTPStatus(
						"Exception in FTP. Retrying after "
								+ AppProperties.getInt(
										"upload.thread.interval", 300)
								+ " seconds");
				AppLogger.logEvent(LogCategory.FTP, LogCode.UPLOAD_ERROR, "",
						"Uploader has error. [%d] files uploaded out of [%d].",
						processCount, totalFiles);
			}
			try {
				// The interval is read again on every pass, so a changed property takes effect on
				// the next wait.
				final int uploadThreadInterval = AppProperties.getInt(
						"upload.thread.interval", 300);
				FtpStatus.getInstance().setnextRunTime(new Date(),
						uploadThreadInterval);
				long nextTime = System.currentTimeMillis()
						+ uploadThreadInterval * 1000;
				// The wait is split into 500 ms sleeps until the deadline; for example, 300
				// seconds gives about 600 sleeps. An interrupt lands in the catch below, and the
				// outer loop then starts a new pass at once.
				while (System.currentTimeMillis() < nextTime) {
					Thread.sleep(500);
				}
			} catch (Exception e) {
				AppLogger.trace(e, ErrorCode.UPLOADER, "");
			}
		}
	}

	/**
	 * Blocks until ConfigStore supplies an FtpUtil and checks again every five minutes. If an
	 * exception breaks the wait, it is logged and the last value fetched is returned, which may be
	 * null.
	 */
	private FtpUtil getFtpUtil() {
		FtpUtil ftpUtil = null;
		try {
			while (true) {
				ftpUtil = ConfigStore.getInstance().getFtpUtil();
				if (ftpUtil != null) {
					break;
				}
				AppLogger
						.debug(ErrorCode.UPLOADER,
								"FtpUtil is null, waiting for 5 minute.");
				// 1000 × 60 × 5 = 300,000 ms, the five minutes named in the log message.
				Thread.sleep(1000 * 60 * 5);
			}
		} catch (Exception e) {
			AppLogger.trace(e,ErrorCode.UPLOADER,"");
		}
		return ftpUtil;
	}
}
