/*
 * Holds one probe's run state: name, status key, execution frequency in seconds, run and
 * collection times, error flag, next schedule, start time and properties. Callers fill it with
 * initBasic or initFull. The getters localize the status and derive lateness deadlines from the
 * frequency plus a threshold in minutes.
 */
package unnamed;

import com.cs.core.AppProperties;
import com.cs.core.i18n.AppMessages;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

public class ProbeStatus {
	private String probeName = "";
	private String status;
	private int execFrequency;
	private Date lastRunTime;
	private Date lastDataCollectionTime;
	private Boolean isErrorDetected = false;
	private Date nextScheduleTime;
	private Locale locale;
	private long startTime;
	private Properties properties = null;

	public void setLocale(final Locale locale){
		this.locale = locale;
	}

	/**
	 * Sets only the five core fields and leaves the schedule, error flag, start time and
	 * properties untouched. The return value is always true.
	 */
	public Boolean initBasic(String probeName, String status, int execFreq, Date lastRunTime, Date lastDataCollectionTime) {
		this.probeName = probeName;
		this.status = status;
		this.execFrequency = execFreq;
		this.lastRunTime = lastRunTime;
		this.lastDataCollectionTime = lastDataCollectionTime;
		return true;
	}

	/**
	 * Assigns the extra fields first, then delegates the five shared ones to initBasic.
	 */
	public Boolean initFull(String probeName, String status, int execFrequency, Date lastRunTime, Date lastDataCollectionTime, Boolean isError, Date nextScheduleTime,long startTime, Properties properties) {
		this.isErrorDetected = isError;
		this.nextScheduleTime = nextScheduleTime;
		this.startTime = startTime;
		this.properties = properties;
		initBasic(probeName, status, execFrequency, lastRunTime, lastDataCollectionTime);
		return true;
	}

	public String GetProbeName() {
		return this.probeName;
	}

	/**
	 * The status is treated as a message key and resolved for the locale last set, which is null
	 * until setLocale is called.
	 */
	public String GetProbeStatus() {
		return AppMessages.get(this.locale, status);
	}
	
	/**
	 * Returns null when server.timezone is unset or no run time is recorded. Otherwise it hands
	 * the JVM default zone and the configured zone to DateZoneUtils.convertDate.
	 */
	public Date GetLastRunTime() {
		final String timeZone = AppProperties.get("server.timezone");
		Date converted =null;
		if(timeZone!=null && lastRunTime!=null){
			converted = DateZoneUtils.convertDate(lastRunTime, Calendar.getInstance().getTimeZone(), TimeZone.getTimeZone(timeZone));
		}
		return converted;
	}

	public Date GetLastDataCollectionTime() {
		return this.lastDataCollectionTime;
	}
	
	public long getStartTime() {
		return this.startTime;
	}

	public long GetExecFreq() {
		return this.execFrequency;
	}

	public Boolean IsError() {
		return this.isErrorDetected;
	}

	public Date GetNextScheduleTime() {
		return this.nextScheduleTime;
	}

	/**
	 * If there is no next schedule, setTime throws. The error is traced and the current time is
	 * returned without the threshold.
	 */
	public Date GetNextScheduleTimeWithThreshold(int th) {
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(this.GetNextScheduleTime());
			c.add(Calendar.MINUTE, th);
		} catch (Exception e) {
			AppLogger.trace(e, ErrorCode.DATE_ERROR, "");
		}
		return (c.getTime());
	}

	/**
	 * This is the last collection plus the frequency plus the threshold. For example, 10:00 with a
	 * frequency of 600 and th 2 gives 10:12.
	 */
	public Date getNextCollectionTimeWithThreshold(int th) {
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(this.GetLastDataCollectionTime());
			c.add(Calendar.SECOND, this.execFrequency);
			c.add(Calendar.MINUTE, th);
		} catch (Exception e) {
			AppLogger.trace(e, ErrorCode.DATE_ERROR, "");
		}
		return (c.getTime());
	}

	/**
	 * True once now passes startTime + frequency*1000 + th*60000. For example, a frequency of 300
	 * with th 5 gives a deadline 600000 ms after the start.
	 */
	public Boolean isLateSinceStart(int th) {	
		boolean ret = false;
		long curr = new Date().getTime();
		long nextRun = this.getStartTime() + this.execFrequency * 1000 + th * 60 * 1000;
		if(nextRun < curr) {
			ret =true;
		}
		return ret;
	}
	
	/**
	 * Same deadline rule as isLateSinceStart, but measured from the last collection, which must be
	 * non-null here.
	 */
	public Boolean isLateSinceLastCollection(int th) {	
		boolean ret = false;
		long curr = new Date().getTime();
		long nextRun = this.lastDataCollectionTime.getTime() + this.execFrequency * 1000 + th * 60 * 1000;
		if(nextRun < curr) {
			ret =true;
		}
		return ret;
	}

	public Properties getProperties() {
		return this.properties;
	}

}
