/*
 * Runs a background daemon thread that, in an endless loop, collects rotated log files from a
 * configured folder, compresses and encrypts them, and uploads each over FTP into a folder named
 * after a date found in its file name. After each upload it deletes the local file. It then checks
 * for an application update and exits the process if one is downloaded. The FTP connection comes
 * from ConfigStore, and the thread waits until one is available. The log folder and the compiled
 * date pattern are set once in the private constructor, and getInstance hands out the single
 * instance.
 */
package com.cs.probe;

import com.cs.core.AppConstants;
import com.cs.core.AppProperties;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AppLogger;
import unnamed.ConfigStore;
import unnamed.CryptoUtils;
import unnamed.DateZoneUtils;
import unnamed.FtpUtil;
import unnamed.PathUtils;

/**
 * This thread uploads log files to server. It compress/encrypts .log files and then uploads them to server.
 *
 */
public class LogsUploader extends Thread
{
	// //////////////////////////////////
	// INSTANCE
	// //////////////////////////////////

	private static LogsUploader instance = null;
	/**
	 * Folder scanned each cycle, taken from the log.folder property or else a logs folder under
	 * the application home.
	 */
	private File logFolder;
	/**
	 * Finds the first dot followed by three hyphen-separated digit groups; for a name like
	 * "a.log.12-3-45.zip.enc" group 1 is "12-3-45", which becomes the remote folder "12345".
	 */
	private static final String DATE_PATTERN = "\\.(\\d+-\\d+-\\d+)";
	private Pattern datePattern = null;

	/**
	 * Creates the instance lazily under the class lock; the thread is not started here.
	 */
	public static LogsUploader getInstance()
	{
		synchronized (LogsUploader.class)
		{
			if (instance == null)
			{
				instance = new LogsUploader();
			}
		}

		return instance;
	}

	private LogsUploader()
	{
		this.logFolder = new File(AppProperties.get("log.folder", PathUtils.getPath(AppConstants.APP_HOME, "logs")));
		this.datePattern = Pattern.compile(DATE_PATTERN);

		// A daemon thread, so this loop never keeps the JVM alive on its own.
		this.setDaemon(true);
	}

	// //////////////////////////////////
	// IMPLEMENTATION
	// //////////////////////////////////

	@Override
	public void run()
	{
		// Each cycle logs any exception, closes the connection and still sleeps, so a failed cycle
		// is simply retried later.
		while (true)
		{
			FtpUtil ftp = null;
			try
			{
				AppLogger.log("Begin");

				// process log files
				File[] logFiles = this.logFolder.listFiles(new FileFilter()
				{

					@Override
					public boolean accept(File pathname)
					{
						try
						{
							// Only names containing ".log." match, so a live file ending in ".log"
							// is skipped, and ".bak" files being retired in this loop are skipped
							// too.
							if (pathname.getName().contains(".log.") && !pathname.getName().endsWith(".bak")) { return true; }
						} catch (Exception e)
						{
							AppLogger.trace(e, "Error while listing log file.");
						}

						return false;
					}
				});

				// wait until an FTP connection is available
				ConfigStore configStore = ConfigStore.getInstance();

				// The file list was taken before this wait, so files that appear during the wait
				// are left for the next cycle.
				while ((ftp = configStore.getFtpUtil()) == null)
				{
					AppLogger.debug("FtpUtil is null, waiting for 5 minute.");
					// waiting for 5 minutes
					Thread.sleep(5 * 60 * 1000);
				}

				// Remembered so that after each dated upload the connection returns to this
				// directory.
				String mainProbeDir = ftp.getCurrentDirectory();
				for (File f : logFiles)
				{
					File fileToUpload = f;
					// Three cases: a .zip only needs encrypting, a .enc is uploaded as is, and any
					// other file is compressed and then encrypted.
					if (f.getName().endsWith(".zip"))
					{
						// When an encrypted copy already exists, only the zip is removed; the .enc
						// file also contains ".log.", so the listing handles it as its own entry.
						if (new File(f.getAbsolutePath() + ".enc").exists())
						{
							// file is already encrypted
							f.delete();
							continue;
						}

						// done already, just encrypt
						CryptoUtils.encryptFile(f.getAbsolutePath(), f.getAbsolutePath() + ".enc");
						fileToUpload = new File(f.getAbsolutePath() + ".enc");
						f.delete();
					} else if (!f.getName().endsWith(".enc"))
					{
						// compress
						DateZoneUtils.compressFile(f);

						// encrypt
						CryptoUtils.encryptFile(f.getAbsolutePath() + ".zip", f.getAbsolutePath() + ".zip.enc");

						// remove compressed file
						DateZoneUtils.deleteFiles(new File[] { new File(f.getAbsolutePath() + ".zip") });
						// The upload name keeps the original name plus ".zip.enc", so the date
						// pattern still matches it.
						fileToUpload = new File(f.getAbsolutePath() + ".zip.enc");

						// stop logging for this file and delete it
						f.renameTo(new File(f.getAbsolutePath() + ".bak"));
						new File(f.getAbsolutePath() + ".bak").delete();
					}

					AppLogger.log("Uploading file: [%s].", fileToUpload.getAbsolutePath());

					String dateStr = null;
					Matcher matcher = this.datePattern.matcher(fileToUpload.getName());
					// Without a date the file goes into the current directory, which is the
					// probe's main directory.
					if (!matcher.find())
					{
						// unable to identify date
						AppLogger.log("Unable to extract date from [%s], uploading to root folder.", fileToUpload.getName());
					} else
					{
						// change to date dir
						dateStr = matcher.group(1).replace("-", "");
						ftp.mkdir(dateStr);
						ftp.changeDirectory(dateStr);
					}
					ftp.upload(fileToUpload.getAbsolutePath(), fileToUpload.getName());
					// back to probe's main dir
					if (dateStr != null)
						ftp.changeDirectory(mainProbeDir);

					// If upload throws, this delete is skipped and the file is picked up again in
					// a later cycle.
					fileToUpload.delete();

				}

				// check update
				String updateFile = configStore.checkForUpdate(ftp);
				if (updateFile != null)
				{
					AppLogger.log("Downloading application update: [%s].", updateFile);
					configStore.downloadUpdate(ftp, updateFile);
					AppLogger.log("Done downloading application update.");
					AppLogger.log("Application will now shutdown.");

					// stop app
					System.exit(1);
				}

				// disconnect from server
				ftp.disconnect();
				AppLogger.log("End.");
			} catch (Exception ex)
			{
				AppLogger.trace(ex, "run: Exception");
				// Disconnects only if a connection was obtained, so it is not left open after a
				// failure.
				if (ftp != null)
					ftp.disconnect();
			}

			try
			{
				// sleep for default interval
				int sleepSec = AppProperties.getInt("log.upload.thread.interval", 1800);
				long now = System.currentTimeMillis();
				while (System.currentTimeMillis() < now + sleepSec * 1000)
				{
					Thread.sleep(500);
				}
			} catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Runs one cycle loop on the calling thread instead of starting the thread, after setting
	 * app.home.
	 */
	public static void main(String[] args)
	{
		System.setProperty("app.home", "F:\\workspace\\project_HEAD\\project\\server\\deploy");
		getInstance().run();
	}

}
