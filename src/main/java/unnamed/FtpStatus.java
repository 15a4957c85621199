/*
 * Keeps one process-wide record of the FTP upload job: whether it is running, its last status
 * message, when configuration and performance files were last uploaded and when it runs next.
 * Setters lock on the instance. Getters read without the lock and return times as epoch millis, or
 * null when the time was never set.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FtpStatus {
	private Boolean isFTPRunning = false;
	private Date lastConfFileUploadTime;
	private Date lastPerfFileUploadTime;
	private String FTPStatus;
	private Date nextFTPRunTime;
	private Locale locale;

	private FtpStatus() {

	}

	private static FtpStatus _ftpStats = null;

	/**
	 * Lazy singleton. The synchronized method keeps concurrent first calls from creating two
	 * instances.
	 */
	public static synchronized FtpStatus getInstance() {
		if (_ftpStats == null)
			_ftpStats = new FtpStatus();
		return _ftpStats;

	}

	public void setFTPStatus(String msg) {
		synchronized (this) {
			this.FTPStatus = msg;
		}
	}

	public void setFTPRunningFlag(Boolean flag) {
		synchronized (this) {
			this.isFTPRunning = flag;
		}
	}

	public void setlastConfFileUploadTime(Date d) {
		synchronized (this) {
			this.lastConfFileUploadTime = d;
		}
	}

	public void setlastPerfFileUploadTime(Date d) {
		synchronized (this) {
			this.lastPerfFileUploadTime = d;
		}
	}

	/**
	 * The next run is the given time plus interval seconds. For example, a run at 12:00:00 with
	 * interval 90 gives 12:01:30.
	 */
	public void setnextRunTime(Date d, int interval) {
		synchronized (this) {
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			c.add(Calendar.SECOND, interval);
			this.nextFTPRunTime = c.getTime();
		}
	}

	/**
	 * Stays null until setnextRunTime has been called once.
	 */
	public Long getNextRunTimeMillis() {
		if (this.nextFTPRunTime != null)
			return this.nextFTPRunTime.getTime();
		else
			return null;
	}

	public Boolean getFTPRunningFlag() {
		return this.isFTPRunning;
	}

	public Long getLastConfFileUploadTimeMillis() {
		if (this.lastConfFileUploadTime != null)
			return this.lastConfFileUploadTime.getTime();
		else
			return null;
	}

	public Long getLastPerfFileUploadTimeMillis() {
		if (this.lastPerfFileUploadTime != null)
			return this.lastPerfFileUploadTime.getTime();
		else
			return null;
	}

	public String getFTPStatus() {
		return this.FTPStatus;
	}
	
	public void setLocale(final Locale locale){
		this.locale = locale;
	}
}
