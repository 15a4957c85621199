package unnamed;

import com.cs.core.AppConstants;
import com.cs.core.probe.conf.ProbeConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The generic processor that a probe file names as its configuration or performance class. It
 * hands the data folders and the workspace of its type ("conf." or "perf." settings of the
 * probe's configuration) to ProbeFileMonitor, and stays Running until it is stopped.
 */
public class Probe extends ProbeProcessor {
	public final String probeName;
	public final String siteName;
	public final ProbeConfig probeConfig;
	public final ZipUtils config;
	public final ProbeType probeType;

	private volatile Thread.State state = Thread.State.NEW;
	private volatile long lastCollectionTime;
	private long startTime;

	public Probe(ZipUtils config, ProbeConfig probeConfig) {
		this(config, probeConfig, ProbeType.Configuration);
	}

	public Probe(ZipUtils config, ProbeConfig probeConfig, ProbeProcessor configProcessor) {
		this(config, probeConfig, ProbeType.Performance);
	}

	private Probe(ZipUtils config, ProbeConfig probeConfig, ProbeType probeType) {
		this.config = config;
		this.probeConfig = probeConfig;
		this.probeType = probeType;
		this.probeName = probeConfig.getName();
		this.siteName = config.getPerfConfigVal("site.name", "");
		setName(probeName + "-" + probeType);
	}

	/**
	 * A setting of this processor's type, "conf.<key>" or "perf.<key>".
	 */
	private String getTypeConfigVal(String key) {
		return config.getPerfConfigVal((probeType == ProbeType.Configuration ? "conf." : "perf.") + key, "");
	}

	/**
	 * A path of the configuration, taken relative to APP_HOME unless it is absolute.
	 */
	private static String resolve(String path) {
		return new File(path).isAbsolute() ? path : PathUtils.getPath(AppConstants.APP_HOME, path);
	}

	@Override
	public void run() {
		startTime = System.currentTimeMillis();
		state = ProbeState.Running;
		AppLogger.log(ErrorCode.PROBE, "Probe %s started", getName());
		List<String> folders = new ArrayList<String>();
		for (String folder : getTypeConfigVal("data.folders").split(",")) {
			if (!DateZoneUtils.isEmpty(folder))
				folders.add(resolve(folder.trim()));
		}
		ProbeFileMonitor.addProbe(this, folders, resolve(getTypeConfigVal("workspace")));
		while (isActive()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// stopped: the loop ends
			}
		}
		state = ProbeState.Stopped;
		AppLogger.log(ErrorCode.PROBE, "Probe %s stopped", getName());
	}

	public boolean isRunning() {
		return state == ProbeState.Running;
	}

	public boolean isStopped() {
		return state == ProbeState.Stopped;
	}

	@Override
	public Thread.State getState() {
		return state;
	}

	/**
	 * The time zone of the monitored source, "monitor.key"; empty when its timestamps are in UTC.
	 */
	public String getMonitorKey() {
		return config.getPerfConfigVal("monitor.key", "");
	}

	/**
	 * In seconds.
	 */
	public int getCollectionInterval() {
		return Integer.parseInt(config.getPerfConfigVal("collection.interval", "300").trim());
	}

	/**
	 * Whether a data file's timestamp is the end of its collection, not its start.
	 */
	public boolean isEndTimestamp() {
		return Boolean.parseBoolean(config.getPerfConfigVal("timestamp.is.end", "false"));
	}

	public void setLastCollectionTime(long lastCollectionTime) {
		this.lastCollectionTime = lastCollectionTime;
	}

	/**
	 * Publishes the probe's status to "probeConfAlert" or "probePerfAlert", by its type.
	 */
	public void updateStatus(String status, boolean isError) {
		Date now = new Date();
		ProbeStatus probeStatus = new ProbeStatus();
		probeStatus.initFull(probeName, status, getCollectionInterval(), now, lastCollectionTime == 0 ? null : new Date(lastCollectionTime),
				isError, new Date(now.getTime() + getCollectionInterval() * 1000L), startTime, probeConfig.getProps());
		AlertBus.publish(probeType == ProbeType.Configuration ? "probeConfAlert" : "probePerfAlert", probeStatus);
	}
}
