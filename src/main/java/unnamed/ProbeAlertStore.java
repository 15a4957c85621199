/*
 * Caches the latest ProbeStatus reported for each probe name, kept in two maps: configuration and
 * performance. AlertRegistrar's handlers fill the maps and callers read or remove entries by name.
 */
package unnamed;

import com.cs.core.probe.conf.ProbeConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ProbeAlertStore {
	private Map<String, ProbeStatus> configProbeStatsMap = new HashMap<>();
	private Map<String, ProbeStatus> perfProbeStatsMap = new HashMap<>();
	/**
	 * Each map has its own lock, so config and perf updates never wait on each other.
	 */
	private final Object configLock = new Object();
	private final Object perfLock = new Object();
	private Locale locale;

	private ProbeAlertStore() {
	}

	private static ProbeAlertStore _alert;

	public static synchronized ProbeAlertStore getInstance() {
		if (_alert == null) {
			_alert = new ProbeAlertStore();
		}
		return _alert;
	}

	public void setConfigData(String name, ProbeStatus p) {
		synchronized (configLock) {
			configProbeStatsMap.put(name, p);
		}
	}

	public void setPerfData(String name, ProbeStatus p) {
		synchronized (perfLock) {
			perfProbeStatsMap.put(name, p);
		}
	}

	/**
	 * For an unknown name, get returns null and setLocale throws. That exception is swallowed and
	 * null is returned. A found entry has the store's locale written onto the shared object.
	 */
	public ProbeStatus getPerfData(String name) {
		ProbeStatus p = null;
		synchronized (perfLock) {
			try {
				p = perfProbeStatsMap.get(name);
				p.setLocale(this.locale);
			} catch (Exception e) {
			}
		}
		return p;
	}

	public ProbeStatus getConfigData(String name) {
		ProbeStatus p = null;
		synchronized (configLock) {
			try {
				p = configProbeStatsMap.get(name);
			} catch (Exception e) {
			}
		}
		return p;
	}
	
	/**
	 * The two maps are cleared one lock at a time, so a reader can briefly see the probe in one
	 * map but not the other. The method returns true whether or not anything was removed.
	 */
	public boolean removeProbeConfig(ProbeConfig probeConfig){
		String probeKey = probeConfig.getName();
		synchronized (configLock) {
			if(configProbeStatsMap.containsKey(probeKey))
				configProbeStatsMap.remove(probeKey);
		}
		synchronized (perfLock) {
			if(perfProbeStatsMap.containsKey(probeKey))
				perfProbeStatsMap.remove(probeKey);
		}
		return true;
	}

	public void setLocale(final Locale locale){
		this.locale = locale;
	}
}
